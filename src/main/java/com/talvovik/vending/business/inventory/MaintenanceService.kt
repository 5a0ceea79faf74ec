/*
 * Applies maintenance edits to slots (price, capacity, stock, creation and status) and reports
 * them as SlotEditResult or SlotStateResult. Public edits run through runEdit or runState, which
 * open store.transaction and turn a SlotRejected thrown by reject into a Rejected result. Stock
 * and capacity changes are delegated to InventoryService so that they produce stock logs. Status
 * changes go through applyStatus, which bumps the version and appends a SlotStatusLog. Timestamps
 * come from the injected clock.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.model.SlotStatusLog
import com.talvovik.vending.business.model.SlotStockLog
import com.talvovik.vending.business.model.StockLogKind
import com.talvovik.vending.business.store.VendingStore

/**
 * 机载营运维护域服务。
 *
 * 服务内部用同一个 transaction 包住校验与整组写入，避免价格/容量/库存只成功一半。
 */
class MaintenanceService(
    private val store: VendingStore,
    private val inventory: InventoryService,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** 保存货道配置：价格、容量、当前库存一次性提交。 */
    fun saveSlot(
        logicalChannel: Int,
        priceCents: Long,
        capacity: Int,
        stock: Int,
        operator: String = DEFAULT_OPERATOR,
    ): SlotEditResult = runEdit {
        validate(priceCents, capacity, stock, operator)
        val existing = store.slot(logicalChannel)
            ?: reject("货道 $logicalChannel 不存在")
        // Stock cannot go below the units held by open reservations. Example: reserved 2 with
        // stock 1 is rejected.
        if (stock < existing.reserved) {
            reject("有 ${existing.reserved} 件未完成订单占位，库存不能低于 ${existing.reserved}")
        }
        val now = clock()
        // A price change is written first with its own version bump. The capacity and stock steps
        // re-read the slot, so they see this write.
        val basePriceVersion = if (existing.priceCents != priceCents) {
            existing.copy(
                priceCents = priceCents,
                version = existing.version + 1,
                updatedAt = now,
            ).also(store::putSlot)
        } else {
            existing
        }

        // 先扩容再加库存，或先减库存再缩容，保证每一步都满足库存不超过容量
        val result = if (capacity >= basePriceVersion.stock) {
            // Example: stock 5 and capacity 10, saving capacity 12 and stock 11. Capacity becomes
            // 12 first, then restock adds +6.
            val withCapacity = applyCapacity(basePriceVersion.logicalChannel, capacity, operator)
            applyStock(withCapacity.logicalChannel, stock, operator)
        } else {
            // Example: stock 5 and capacity 10, saving capacity 4 and stock 3. An adjust of -2
            // runs first, then capacity 4, which setCapacity would refuse while stock is still 5.
            val withStock = applyStock(basePriceVersion.logicalChannel, stock, operator)
            applyCapacity(withStock.logicalChannel, capacity, operator)
        }
        SlotEditResult.Ok(result)
    }

    /** 新建货道；初始库存大于 0 时写一条 RESTOCK 流水。 */
    fun createSlot(
        logicalChannel: Int,
        priceCents: Long,
        capacity: Int,
        stock: Int,
        operator: String = DEFAULT_OPERATOR,
    ): SlotEditResult = runEdit {
        if (logicalChannel < 1) reject("货道号必须大于 0")
        validate(priceCents, capacity, stock, operator)
        if (store.slot(logicalChannel) != null) reject("货道 $logicalChannel 已存在")
        val now = clock()
        // The initial status uses the fixed DEFAULT_LOW_THRESHOLD: stock 0 is SOLD_OUT, 1 or 2 is
        // LOW, and 3 or more is NORMAL. Other Slot fields take their constructor defaults.
        val status = when {
            stock <= 0 -> SlotStatus.SOLD_OUT
            stock <= DEFAULT_LOW_THRESHOLD -> SlotStatus.LOW
            else -> SlotStatus.NORMAL
        }
        val created = Slot(
            logicalChannel = logicalChannel,
            priceCents = priceCents,
            capacity = capacity,
            stock = stock,
            status = status,
            updatedAt = now,
        )
        store.putSlot(created)
        // The initial stock is logged as a RESTOCK from 0, so verify can replay it. A zero stock
        // writes no log, which matches verify's empty-log rule.
        if (stock > 0) {
            store.appendStockLog(
                SlotStockLog(
                    logicalChannel = logicalChannel,
                    kind = StockLogKind.RESTOCK,
                    delta = stock,
                    stockBefore = 0,
                    stockAfter = stock,
                    reason = "机载维护初始建道",
                    operator = operator,
                    createdAt = now,
                ),
            )
        }
        // Re-reads the slot written just above in the same transaction, and the !! relies on that
        // putSlot.
        SlotEditResult.Ok(store.slot(logicalChannel)!!)
    }

    /** 单独改价；不触碰库存和容量。 */
    fun setPrice(
        logicalChannel: Int,
        priceCents: Long,
        operator: String = DEFAULT_OPERATOR,
    ): SlotEditResult = runEdit {
        if (priceCents < 0) reject("单价不能为负")
        if (operator.isBlank()) reject("维护操作人不能为空")
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // The same price returns the existing slot with no write. Price changes never write a
        // stock log.
        if (existing.priceCents == priceCents) return@runEdit SlotEditResult.Ok(existing)
        val updated = existing.withPrice(priceCents, clock())
        store.putSlot(updated)
        SlotEditResult.Ok(updated)
    }

    fun disableSlot(
        logicalChannel: Int,
        operator: String = DEFAULT_OPERATOR,
        reason: String = "维护页禁用",
    ): SlotStateResult = runState {
        if (operator.isBlank()) reject("维护操作人不能为空")
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // An already suspended slot counts as success with changed = false, so repeating the call
        // adds no second status log.
        if (existing.status == SlotStatus.SUSPENDED) {
            return@runState SlotStateResult.Ok(existing, changed = false)
        }
        applyStatus(existing, SlotStatus.SUSPENDED, operator, reason)
    }

    fun enableSlot(
        logicalChannel: Int,
        operator: String = DEFAULT_OPERATOR,
    ): SlotStateResult = runState {
        if (operator.isBlank()) reject("维护操作人不能为空")
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // NORMAL, LOW and SOLD_OUT count as already enabled. Any other status, including FAULT and
        // SUSPENDED, is replaced by one derived from stock.
        if (
            existing.status == SlotStatus.NORMAL ||
            existing.status == SlotStatus.LOW ||
            existing.status == SlotStatus.SOLD_OUT
        ) {
            return@runState SlotStateResult.Ok(existing, changed = false)
        }
        applyStatus(existing, recomputedStatus(existing), operator, "维护页启用")
    }

    fun disableSlots(
        channels: Collection<Int>,
        operator: String = DEFAULT_OPERATOR,
        reason: String = "维护页批量禁用",
    ): Int {
        var changed = 0
        // One transaction covers the whole batch. distinct() stops a repeated channel from being
        // counted twice, and missing or already suspended channels are skipped. The return value
        // is the number of slots changed.
        store.transaction {
            channels.distinct().forEach { channel ->
                val existing = store.slot(channel) ?: return@forEach
                if (existing.status == SlotStatus.SUSPENDED) return@forEach
                applyStatus(existing, SlotStatus.SUSPENDED, operator, reason)
                changed += 1
            }
        }
        return changed
    }

    fun markFault(
        logicalChannel: Int,
        reason: String,
        operator: String = DEFAULT_OPERATOR,
    ): SlotStateResult = runState {
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // An already faulted slot is returned with changed = false and no new log.
        if (existing.status == SlotStatus.FAULT) {
            return@runState SlotStateResult.Ok(existing, changed = false)
        }
        applyStatus(existing, SlotStatus.FAULT, operator, reason)
    }

    fun restoreAfterSelfTest(
        logicalChannel: Int,
        operator: String = DEFAULT_OPERATOR,
    ): SlotStateResult = runState {
        if (operator.isBlank()) reject("维护操作人不能为空")
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // Only a FAULT slot is recovered. Its new status comes from recomputedStatus, so stock 0
        // comes back as SOLD_OUT.
        if (existing.status != SlotStatus.FAULT) {
            return@runState SlotStateResult.Ok(existing, changed = false)
        }
        applyStatus(existing, recomputedStatus(existing), operator, "出货自检通过")
    }

    /** 记录出货自检失败：非故障货道转为 FAULT，已故障则只追加一条状态日志。 */
    fun recordSelfTestFailure(
        logicalChannel: Int,
        reason: String,
        operator: String = DEFAULT_OPERATOR,
    ): SlotStateResult = runState {
        if (operator.isBlank()) reject("维护操作人不能为空")
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        if (existing.status != SlotStatus.FAULT) {
            return@runState applyStatus(existing, SlotStatus.FAULT, operator, reason)
        }
        // A slot already in FAULT still gets a FAULT-to-FAULT log entry, with the reason cut to
        // MAX_REASON_LENGTH characters. The slot and its version are not written.
        store.appendSlotStatusLog(
            SlotStatusLog(
                logicalChannel = logicalChannel,
                fromStatus = SlotStatus.FAULT,
                toStatus = SlotStatus.FAULT,
                reason = "出货自检失败：${reason.take(MAX_REASON_LENGTH)}",
                operator = operator,
                createdAt = clock(),
            ),
        )
        SlotStateResult.Ok(existing, changed = false)
    }

    private fun runState(block: () -> SlotStateResult): SlotStateResult = try {
        // reject throws out of the block and through store.transaction. Only SlotRejected is
        // caught here, and any other exception propagates; runEdit does the same for
        // SlotEditResult.
        store.transaction { block() }
    } catch (reject: SlotRejected) {
        SlotStateResult.Rejected(reject.message ?: "操作被拒绝")
    }

    private fun applyStatus(
        existing: Slot,
        target: SlotStatus,
        operator: String,
        reason: String,
    ): SlotStateResult.Ok {
        // Each real status change bumps version and writes one from/to status log, both with the
        // same timestamp.
        val now = clock()
        val updated = existing.copy(
            status = target,
            version = existing.version + 1,
            updatedAt = now,
        )
        store.putSlot(updated)
        store.appendSlotStatusLog(
            SlotStatusLog(
                logicalChannel = existing.logicalChannel,
                fromStatus = existing.status,
                toStatus = target,
                reason = reason,
                operator = operator,
                createdAt = now,
            ),
        )
        return SlotStateResult.Ok(updated, changed = true)
    }

    // Uses the slot's own lowThreshold. Example: with lowThreshold 2, stock 2 gives LOW and stock
    // 3 gives NORMAL.
    private fun recomputedStatus(slot: Slot): SlotStatus = when {
        slot.stock <= 0 -> SlotStatus.SOLD_OUT
        slot.stock <= slot.lowThreshold -> SlotStatus.LOW
        else -> SlotStatus.NORMAL
    }

    private fun applyStock(logicalChannel: Int, targetStock: Int, operator: String): Slot {
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // Turns a target stock into a delta. Target 3 from 5 gives -2 through adjust with a fixed
        // reason, target 8 from 5 gives +3 through restock, and 0 skips the call. A Rejected
        // result is rethrown through reject, which fails the whole edit.
        val delta = targetStock - existing.stock
        if (delta == 0) return existing
        return when (
            val result = if (delta > 0) {
                inventory.restock(logicalChannel, delta, operator)
            } else {
                inventory.adjust(logicalChannel, delta, "机载维护调整库存", operator)
            }
        ) {
            is StockResult.Ok -> result.slot
            is StockResult.Rejected -> reject(result.reason)
        }
    }

    private fun applyCapacity(logicalChannel: Int, capacity: Int, operator: String): Slot {
        val existing = store.slot(logicalChannel) ?: reject("货道 $logicalChannel 不存在")
        // Returns early when capacity is unchanged. setCapacity rejects a capacity below the
        // current stock, and saveSlot's step order avoids that.
        if (existing.capacity == capacity) return existing
        return when (val result = inventory.setCapacity(logicalChannel, capacity, operator)) {
            is StockResult.Ok -> result.slot
            is StockResult.Rejected -> reject(result.reason)
        }
    }

    private fun validate(priceCents: Long, capacity: Int, stock: Int, operator: String) {
        // The checks run in this order, so the first failing one decides the message. Stock equal
        // to capacity is allowed.
        if (priceCents < 0) reject("单价不能为负")
        if (capacity < 0) reject("容量不能为负")
        if (stock < 0) reject("库存不能为负")
        if (stock > capacity) reject("库存 $stock 不能大于容量 $capacity")
        if (operator.isBlank()) reject("维护操作人不能为空")
    }

    private fun runEdit(block: () -> SlotEditResult): SlotEditResult = try {
        store.transaction { block() }
    } catch (reject: SlotRejected) {
        SlotEditResult.Rejected(reject.message ?: "操作被拒绝")
    }

    // Returns Nothing, so it can follow ?: or end a branch.
    private fun reject(message: String): Nothing = throw SlotRejected(message)

    private class SlotRejected(message: String) : RuntimeException(message)

    companion object {
        // Used only for createSlot's initial status; recomputation uses each slot's lowThreshold.
        const val DEFAULT_LOW_THRESHOLD = 2
        const val DEFAULT_OPERATOR = "机载维护"
        const val MAX_REASON_LENGTH = 120
    }
}

/** 把状态码转为中文标签。 */
fun slotStatusLabel(status: SlotStatus): String = when (status) {
    // The when has no else branch, so a new SlotStatus constant fails to compile until it gets a
    // label here.
    SlotStatus.NORMAL -> "正常"
    SlotStatus.LOW -> "低库存"
    SlotStatus.SOLD_OUT -> "售罄"
    SlotStatus.OUT_OF_STOCK -> "缺货待补"
    SlotStatus.FAULT -> "故障"
    SlotStatus.SUSPENDED -> "已停售"
    SlotStatus.UNAVAILABLE -> "不可用"
}
