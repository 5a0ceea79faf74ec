/*
 * Immutable slot snapshot: each with-method checks its argument with require, then returns a copy
 * with version incremented and updatedAt set to now, while available, priced and sellable are
 * recomputed on every read from stock, reserved, price and status.
 */
package com.talvovik.vending.business.model

/**
 * 货道快照：价格、容量、库存、占用数、出货方式与状态。
 * 每次修改都返回新快照，版本号递增并记录修改时间。
 */
data class Slot(
    val logicalChannel: Int,
    val priceCents: Long = 0,
    val capacity: Int,
    val stock: Int,
    val reserved: Int = 0,
    val lowThreshold: Int = 2,
    val deliveryMode: DeliveryMode = DeliveryMode.SPRING,
    val unitsPerCycle: Int = 1,
    val status: SlotStatus = SlotStatus.NORMAL,
    val version: Long = 0,
    val updatedAt: Long = 0
) {
    /** 可售库存 = 实际库存 - 占用数量 */
    val available: Int get() = stock - reserved

    /** 已定价（单价大于 0） */
    val priced: Boolean get() = priceCents > 0

    /** 此货道仍可售？ */
    val sellable: Boolean
        get() = status.sellable && available > 0 && priced

    /** 改价后返回的新快照（库存保持不变） */
    fun withPrice(newPriceCents: Long, now: Long): Slot {
        require(newPriceCents >= 0) { "单价不能为负" }
        return copy(priceCents = newPriceCents, version = version + 1, updatedAt = now)
    }

    /** 调整库存后返回的新快照（版本号递增；非粘性状态按新库存重新推导） */
    fun withStock(newStock: Int, now: Long): Slot {
        require(newStock in 0..capacity) { "库存 $newStock 超出 0–$capacity" }
        // Sticky statuses such as FAULT survive any stock change, so a faulted slot restocked to
        // full capacity stays unsellable.
        val newStatus = if (status.sticky) {
            status
        } else when {
            // With lowThreshold 2, stock 0 gives SOLD_OUT, stock 1 or 2 gives LOW, and stock 3
            // gives NORMAL.
            newStock <= 0 -> SlotStatus.SOLD_OUT
            newStock <= lowThreshold -> SlotStatus.LOW
            else -> SlotStatus.NORMAL
        }
        return copy(stock = newStock, status = newStatus, version = version + 1, updatedAt = now)
    }

    /** 调整占用数量后返回的新快照（用于下单占用货道） */
    fun withReserved(newReserved: Int, now: Long): Slot {
        // Bounded by the current stock, so with stock 4 a reserved value of 5 throws
        // IllegalArgumentException.
        require(newReserved in 0..stock) { "占位数 $newReserved 超出 0–$stock" }
        return copy(reserved = newReserved, version = version + 1, updatedAt = now)
    }
}
