/*
 * Manages per-channel stock and reservations through a reserve-then-consume-or-release cycle, plus
 * restore, restock, manual adjustment and capacity changes. Each mutating call runs inside
 * store.transaction, re-reads the slot, checks it, writes it back with putSlot and, for stock or
 * capacity changes, appends one SlotStockLog. consume and restore derive idempotency keys from
 * orderId and look them up with stockLogByKey, so a repeated call returns the earlier log instead
 * of changing stock again. verify replays the log against the stored stock.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.model.SlotStockLog
import com.talvovik.vending.business.model.StockLogKind
import com.talvovik.vending.business.store.VendingStore

/**
 * 库存服务：库存预占、售出扣减、失败回补、人工补货与调整。
 *
 * 库存（stock）变更都会写入流水；预占（reserved）变更不写流水。
 */
class InventoryService(internal val store: VendingStore) {

    fun slot(logicalChannel: Int): Slot? = store.slot(logicalChannel)

    fun slots(): List<Slot> = store.slots()

    fun stockLogs(logicalChannel: Int): List<SlotStockLog> = store.stockLogs(logicalChannel)

    /** 预占：reserved +1。 */
    fun reserve(logicalChannel: Int, orderId: String): StockResult {
        // Checks run in order: missing slot, non-sellable status, then availability below 1. Only
        // when all three pass is reserved raised by one. orderId is not used here, and no log is
        // written.
        return store.transaction {
            val slot = store.slot(logicalChannel)
                ?: return@transaction StockResult.Rejected("货道 $logicalChannel 不存在")
            if (!slot.status.sellable) {
                return@transaction StockResult.Rejected("货道 $logicalChannel 当前不可售（${statusLabel(slot.status)}）")
            }
            if (slot.available < 1) {
                return@transaction StockResult.Rejected("货道 $logicalChannel 已售罄")
            }
            val updated = slot.withReserved(slot.reserved + 1, now())
            store.putSlot(updated)
            StockResult.Ok(updated)
        }
    }

    /** 释放预占：reserved -1。 */
    fun release(logicalChannel: Int, orderId: String): StockResult = store.transaction {
        // Refuses to take reserved below zero: with reserved 0 the call is rejected rather than
        // storing -1.
        val slot = store.slot(logicalChannel)
            ?: return@transaction StockResult.Rejected("货道 $logicalChannel 不存在")
        if (slot.reserved <= 0) {
            return@transaction StockResult.Rejected("货道 $logicalChannel 没有可释放的占位")
        }
        val updated = slot.withReserved(slot.reserved - 1, now())
        store.putSlot(updated)
        StockResult.Ok(updated)
    }

    /** 售出扣减：占位与库存各减一。内置幂等（同 orderId 只扣一次）。 */
    fun consume(logicalChannel: Int, orderId: String): StockResult = store.transaction {
        // This key is stored on the SALE log written below. A repeat consume for the same orderId
        // finds that log and returns the current slot with it, leaving stock and reserved
        // untouched. The lookup uses only the key, so the slot returned is whichever channel was
        // passed.
        val idem = "sale:$orderId"
        store.stockLogByKey(idem)?.let { existing ->
            return@transaction store.slot(logicalChannel)?.let { StockResult.Ok(it, existing) }
                ?: StockResult.Rejected("货道 $logicalChannel 不存在")
        }
        val slot = store.slot(logicalChannel)
            ?: return@transaction StockResult.Rejected("货道 $logicalChannel 不存在")
        // A sale must follow a successful reserve. Example: reserved 1 and stock 4 become reserved
        // 0 and stock 3, with a log entry from 4 to 3.
        if (slot.reserved < 1) {
            return@transaction StockResult.Rejected("货道 $logicalChannel 没有占位，不能售出")
        }
        if (slot.stock < 1) {
            return@transaction StockResult.Rejected("货道 $logicalChannel 库存为 0")
        }
        val now = now()
        val updated = slot.copy(reserved = slot.reserved - 1, updatedAt = now)
            .withStock(slot.stock - 1, now)
        store.putSlot(updated)
        val log = store.appendStockLog(
            SlotStockLog(
                logicalChannel = logicalChannel,
                kind = StockLogKind.SALE,
                delta = -1,
                stockBefore = slot.stock,
                stockAfter = slot.stock - 1,
                orderId = orderId,
                idemKey = idem,
                createdAt = now
            )
        )
        StockResult.Ok(updated, log)
    }

    /** 回补：库存 +1，同 orderId 只回补一次。 */
    fun restore(logicalChannel: Int, orderId: String, reason: String): StockResult = store.transaction {
        // The blank-reason check runs before the idempotency lookup, so even a repeated restore
        // must supply a reason.
        if (reason.isBlank()) return@transaction StockResult.Rejected("回补必须填写原因")
        val idem = "restore:$orderId"
        store.stockLogByKey(idem)?.let { existing ->
            return@transaction store.slot(logicalChannel)?.let { StockResult.Ok(it, existing) }
                ?: StockResult.Rejected("货道 $logicalChannel 不存在")
        }
        applyStockDelta(logicalChannel, 1, StockLogKind.RESTORE, reason, orderId, null, idem)
    }

    /** 人工补货：库存 +qty。 */
    fun restock(logicalChannel: Int, qty: Int, operator: String, batchId: String? = null): StockResult = store.transaction {
        // There is no idempotency key, so each call adds qty again. Example: stock 5, capacity 8,
        // qty 3 gives 8, while qty 4 is rejected by the capacity check.
        if (qty <= 0) return@transaction StockResult.Rejected("补货数量必须大于 0")
        if (operator.isBlank()) return@transaction StockResult.Rejected("补货必须记录操作人")
        applyStockDelta(logicalChannel, qty, StockLogKind.RESTOCK, null, null, operator, null, batchId)
    }

    /** 人工调库存，delta 可正可负。 */
    fun adjust(logicalChannel: Int, delta: Int, reason: String, operator: String): StockResult = store.transaction {
        // A negative delta lowers stock and is rejected if stock would go below zero, e.g. stock 2
        // with delta -3.
        if (delta == 0) return@transaction StockResult.Rejected("调整数量不能为 0")
        if (reason.isBlank()) return@transaction StockResult.Rejected("调整必须填写原因")
        if (operator.isBlank()) return@transaction StockResult.Rejected("调整必须记录操作人")
        applyStockDelta(logicalChannel, delta, StockLogKind.ADJUST, reason, null, operator, null)
    }

    /** 改容量：容量不能小于当前库存。 */
    fun setCapacity(logicalChannel: Int, capacity: Int, operator: String): StockResult = store.transaction {
        if (capacity < 0) return@transaction StockResult.Rejected("容量不能为负")
        if (operator.isBlank()) return@transaction StockResult.Rejected("改容量必须记录操作人")
        val slot = store.slot(logicalChannel)
            ?: return@transaction StockResult.Rejected("货道 $logicalChannel 不存在")
        // Only stock is compared, not reserved. A capacity exactly equal to the current stock is
        // accepted.
        if (capacity < slot.stock) {
            return@transaction StockResult.Rejected("容量 $capacity 小于当前库存 ${slot.stock}，请先盘亏或移库")
        }
        // An unchanged capacity returns the slot without a version bump or log entry.
        if (capacity == slot.capacity) return@transaction StockResult.Ok(slot)
        val now = now()
        val updated = slot.copy(
            capacity = capacity,
            version = slot.version + 1L,
            updatedAt = now
        )
        store.putSlot(updated)
        // Logged as ADJUST with delta 0 and equal before/after stock, so capacity changes leave
        // verify's sum unchanged.
        val log = store.appendStockLog(
            SlotStockLog(
                logicalChannel = logicalChannel,
                kind = StockLogKind.ADJUST,
                delta = 0,
                stockBefore = slot.stock,
                stockAfter = slot.stock,
                capacityBefore = slot.capacity,
                capacityAfter = capacity,
                reason = "容量调整",
                operator = operator,
                createdAt = now
            )
        )
        StockResult.Ok(updated, log)
    }

    /** 校验：当前库存应等于最早 stock_before + 流水 delta 累加。 */
    fun verify(logicalChannel: Int): Boolean {
        // A missing slot fails the check. With no log entries, stock must be 0; createSlot writes
        // a log only when the initial stock is positive.
        val slot = store.slot(logicalChannel) ?: return false
        val logs = store.stockLogs(logicalChannel)
        if (logs.isEmpty()) return slot.stock == 0
        // The first entry from store.stockLogs is taken as the earliest, and deltas are summed as
        // Long. Example: a first stockBefore of 0 with deltas +5, -1, -1 gives 3, so stock 3
        // passes. Reservations write no log and never affect this check.
        val base = logs.first().stockBefore
        val sum = logs.sumOf { it.delta.toLong() }
        return base + sum == slot.stock.toLong()
    }

    // ── 内部 ──────────────────────────────────────────────────────────────

    private fun applyStockDelta(
        logicalChannel: Int,
        delta: Int,
        kind: StockLogKind,
        reason: String?,
        orderId: String?,
        operator: String?,
        idemKey: String?,
        batchId: String? = null
    ): StockResult {
        // Shared by restore, restock and adjust, and run inside their transactions. It requires 0
        // <= stock + delta <= capacity before writing the slot and its log with the same
        // timestamp.
        val slot = store.slot(logicalChannel)
            ?: return StockResult.Rejected("货道 $logicalChannel 不存在")
        val newStock = slot.stock + delta
        if (newStock < 0) {
            return StockResult.Rejected("库存不足：当前 ${slot.stock}，本次变动 $delta")
        }
        if (newStock > slot.capacity) {
            return StockResult.Rejected("超出容量：当前库存 ${slot.stock}，容量 ${slot.capacity}，本次补 $delta")
        }
        val now = now()
        val updated = slot.withStock(newStock, now)
        store.putSlot(updated)
        val log = store.appendStockLog(
            SlotStockLog(
                logicalChannel = logicalChannel,
                kind = kind,
                delta = delta,
                stockBefore = slot.stock,
                stockAfter = newStock,
                orderId = orderId,
                restockBatch = batchId,
                reason = reason,
                operator = operator,
                idemKey = idemKey,
                createdAt = now
            )
        )
        return StockResult.Ok(updated, log)
    }

    /**
     * Label placed in reserve's rejection message. The when has no else, so every SlotStatus
     * constant needs a branch here.
     */
    private fun statusLabel(status: SlotStatus): String = when (status) {
        SlotStatus.NORMAL -> "正常"
        SlotStatus.LOW -> "低库存"
        SlotStatus.SOLD_OUT -> "售罄"
        SlotStatus.OUT_OF_STOCK -> "缺货待补"
        SlotStatus.FAULT -> "故障"
        SlotStatus.SUSPENDED -> "已停售"
        SlotStatus.UNAVAILABLE -> "不可用"
    }

    private fun now(): Long = System.currentTimeMillis()
}
