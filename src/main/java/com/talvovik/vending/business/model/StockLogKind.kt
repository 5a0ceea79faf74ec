package com.talvovik.vending.business.model

/**
 * 库存流水 kind 枚举：[SlotStockLog] 的变更类型。
 */
enum class StockLogKind {
    /** 售出扣减。 */
    SALE,
    /** 补货。 */
    RESTOCK,
    /** 调整。 */
    ADJUST,
    /** 恢复回补。 */
    RESTORE,
    /** 报废核销。 */
    WRITE_OFF,
}
