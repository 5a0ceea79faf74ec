package com.talvovik.vending.business.model

/**
 * 充值批次。
 *
 * @param source 充值来源
 */
data class RechargeBatch(
    val batchId: String,
    val source: String,
    val cardCount: Int,
    val totalCents: Long,
    val operator: String,
    val createdAt: Long,
    val note: String? = null
)
