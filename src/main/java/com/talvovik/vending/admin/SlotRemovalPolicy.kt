/*
 * Decides whether a slot may be deleted, returning Allowed or a Blocked verdict whose message
 * names the slot's logical channel.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.Slot

object SlotRemovalPolicy {

    sealed class Verdict {
        object Allowed : Verdict()
        data class Blocked(val reason: String) : Verdict()
    }

    /**
     * [hasUnfinishedOrder] 由调用方查出。未完成订单、占位、库存任一存在就挡住。
     */
    fun check(slot: Slot, hasUnfinishedOrder: Boolean): Verdict = when {
        // Checks run in this order and only the first hit is reported, so a slot with reserved 2
        // and stock 5 reports the reservation.
        hasUnfinishedOrder ->
            Verdict.Blocked("货道 ${slot.logicalChannel} 还有未完成订单，不能删除")
        slot.reserved > 0 ->
            Verdict.Blocked("货道 ${slot.logicalChannel} 还有 ${slot.reserved} 件占位，不能删除")
        slot.stock > 0 ->
            Verdict.Blocked(
                "货道 ${slot.logicalChannel} 还有 ${slot.stock} 件库存，请先在「补货」里把库存清零后再删除"
            )
        else -> Verdict.Allowed
    }
}
