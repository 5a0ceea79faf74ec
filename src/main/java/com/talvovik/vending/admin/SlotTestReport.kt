/*
 * Turns a slot test result into a message stored per channel in the activity. It then tells the
 * open editor about the channel, refreshes the list and toasts that message.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.SlotTestResult
import com.talvovik.vending.business.inventory.slotStatusLabel

/** 出货测试结果：成功/失败/未执行各记一句说明。 */
class SlotTestReport(
    private val activity: RestockActivity,
    private val channel: Int,
    private val result: SlotTestResult
) : () -> Unit {
    override fun invoke() {
        activity.selfTestMessages[channel] = when (result) {
            is SlotTestResult.Passed ->
                "出货测试成功，状态已恢复为「${slotStatusLabel(result.slot.status)}」"
            is SlotTestResult.Failed -> "出货测试失败：${result.reason}"
            is SlotTestResult.Rejected -> "出货测试未执行：${result.reason}"
        }
        // 通知编辑器刷新本格，再刷新列表并提示结果。
        activity.activeEditor?.onExternalChange(channel)
        activity.refresh()
        // The !! depends on the entry written for this channel at the start of invoke.
        activity.toast(activity.selfTestMessages[channel]!!)
    }
}
