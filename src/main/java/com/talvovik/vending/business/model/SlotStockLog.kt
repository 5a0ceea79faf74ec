package com.talvovik.vending.business.model

/**
 * 库存流水：记录一次库存/容量变更，kind 见 [StockLogKind]。
 */
data class SlotStockLog(
    val logId: Long = 0,
    val logicalChannel: Int,
    val kind: StockLogKind,
    val delta: Int,
    val stockBefore: Int,
    val stockAfter: Int,
    val capacityBefore: Int? = null,
    val capacityAfter: Int? = null,
    /** 关联订单号。 */
    val orderId: String? = null,
    /** 补货批次标识。 */
    val restockBatch: String? = null,
    /** 变更原因。 */
    val reason: String? = null,
    /** 分录操作者。 */
    val operator: String? = null,
    /** 防重键。 */
    val idemKey: String? = null,
    val createdAt: Long = 0,
)
