/*
 * Runs when a cabinet format finishes. It builds a message from the remap counts and shows it in
 * the status line and a toast, then resets the cabinet index to 0 and refreshes.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.CabinetRemapService

internal class RestockActivityCabinetFormatDone(
    private val activity: RestockActivity,
    private val cabinets: Set<Int>,
    private val result: CabinetRemapService.CabinetResult,
) : () -> Unit {

    override fun invoke() {
        // Skips all UI updates once the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // Sorting puts the numbers in ascending order, so cabinets {3, 1} read "1 号柜、3 号柜".
        val label = cabinets.sorted().joinToString("、") { "$it 号柜" }
        val msg = buildString {
            append("$label 格式化完成：新建 ${result.created} 个")
            if (result.restored > 0) append("，恢复 ${result.restored} 个")
            if (result.skipped > 0) append("，通道不足跳过 ${result.skipped} 个")
        }
        activity.tvStatus.text = msg
        activity.toast(msg)
        activity.cabinetIndex = 0
        activity.refresh()
    }
}
