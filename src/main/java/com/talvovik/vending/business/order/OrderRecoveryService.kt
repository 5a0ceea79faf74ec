/*
 * Reads every order from the store, keeps those in DISPENSING or REVERSING, and for each one calls
 * transition with the clock time and note, then putOrder; only orders that pass both steps end up
 * in Outcome.
 */
package com.talvovik.vending.business.order

import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderState
import com.talvovik.vending.business.store.VendingStore

/**
 * 冷启动恢复。
 *
 * 进程重启后，停在 DISPENSING / REVERSING 中间态的订单出货结果未知，
 * 转入 MANUAL_REVIEW 待人工核对。单个订单转入失败时跳过该订单。
 */
class OrderRecoveryService(
    private val store: VendingStore,
    private val clock: () -> Long = System::currentTimeMillis
) {

    /** 恢复结果：列出被转入 MANUAL_REVIEW 的订单。 */
    data class Outcome(val reviewed: List<Order>) {
        val count: Int
            get() = reviewed.size
    }

    /**
     * 在进程冷启动时调用：扫描并转入待人工复核。
     */
    fun recoverOnColdStart(note: String = DEFAULT_NOTE): Outcome {
        val all = store.orders()
        val inflight = all.filter {
            it.state == OrderState.DISPENSING || it.state == OrderState.REVERSING
        }
        if (inflight.isEmpty()) return Outcome(emptyList())

        // Any exception from transition or putOrder yields null and drops that order, so with
        // three in-flight orders and one failure, count is 2.
        val reviewed = inflight.mapNotNull { order ->
            runCatching {
                val updated = order.transition(OrderState.MANUAL_REVIEW, clock(), note)
                store.putOrder(updated)
                updated
            }.getOrNull()
        }
        return Outcome(reviewed)
    }

    companion object {
        /** 转人工复核的标准说明。 */
        const val DEFAULT_NOTE = "进程重启时交易在途，出货结果未知，待人工核对"
    }
}
