package com.talvovik.vending.business.model

/**
 * 订单项。
 */
data class OrderLine(
    /** 逻辑货道 id */
    val logicalChannel: Int,
    /** 该格价格（分） */
    val priceCents: Long,
    /** 数量（默认 1） */
    val qty: Int = 1
)
