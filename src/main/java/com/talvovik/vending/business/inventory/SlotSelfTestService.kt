/*
 * Controls dispatch tests for faulty slots. begin admits a channel only if it is not already being
 * tested and its slot is in FAULT state, and then records it in inFlight. pass or fail hands the
 * outcome to MaintenanceService and clears the channel in a finally block, even when that call
 * throws. After a successful begin, exactly one of pass or fail must follow, or the channel stays
 * locked. Every read or write of inFlight is synchronized on the set itself.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.store.VendingStore

/**
 * 故障货道的出货测试；同一货道同时只允许一个测试。
 */
class SlotSelfTestService(
    private val store: VendingStore,
    private val maintenance: MaintenanceService,
) {
    /** 正在测试中的贯通号。 */
    private val inFlight = mutableSetOf<Int>()
    fun isTesting(logicalChannel: Int): Boolean =
        synchronized(inFlight) { logicalChannel in inFlight }
    /**
     * This returns a copy, so callers can iterate it without holding the lock.
     */
    fun testingChannels(): Set<Int> = synchronized(inFlight) { inFlight.toSet() }

    /**
     * 开始测试；只有故障货道可以测试。成功返回 null，否则返回拒绝原因。
     */
    fun begin(logicalChannel: Int): String? {
        // The duplicate check, the status check and the add all happen under one lock, so two
        // concurrent begin calls for the same channel cannot both succeed.
        synchronized(inFlight) {
            if (logicalChannel in inFlight) {
                return "货道 $logicalChannel 正在测试中，请等待本次测试结束"
            }
            val slot = store.slot(logicalChannel)
                ?: return "货道 $logicalChannel 不存在"
            if (slot.status != SlotStatus.FAULT) {
                return "货道 $logicalChannel 当前是「${slotStatusLabel(slot.status)}」，" +
                    "只有故障货道可以做出货测试"
            }
            inFlight.add(logicalChannel)
            return null
        }
    }

    /** 测试通过：交给维护服务恢复货道，并结束测试。 */
    fun pass(logicalChannel: Int, operator: String): SlotTestResult = try {
        when (val result = maintenance.restoreAfterSelfTest(logicalChannel, operator)) {
            is SlotStateResult.Ok -> SlotTestResult.Passed(result.slot)
            is SlotStateResult.Rejected -> SlotTestResult.Rejected(result.reason)
        }
    } finally {
        release(logicalChannel)
    }

    /**
     * 测试失败：记录失败（记录出错时忽略），并结束测试。
     */
    fun fail(logicalChannel: Int, reason: String, operator: String): SlotTestResult = try {
        // Errors from recording the failure are swallowed. The result is Failed with the caller's
        // reason either way.
        runCatching { maintenance.recordSelfTestFailure(logicalChannel, reason, operator) }
        SlotTestResult.Failed(reason)
    } finally {
        release(logicalChannel)
    }

    private fun release(logicalChannel: Int) {
        synchronized(inFlight) {
            inFlight.remove(logicalChannel)
        }
    }
}
