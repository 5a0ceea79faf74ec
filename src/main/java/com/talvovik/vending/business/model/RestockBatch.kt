package com.talvovik.vending.business.model

/**
 * 一次补货批次。
 */
data class RestockBatch(
    val batchId: String,
    val operator: String,
    val slotCount: Int,
    val totalQty: Int,
    val createdAt: Long,
    val note: String? = null
)
