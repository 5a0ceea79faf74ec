/*
 * Applies a slot save outcome on the UI. On success it stores the saved slot and reports it in the
 * status line. On rejection it shows the reason in the status line and a toast. Either way the
 * after callback receives the outcome.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.SlotEditResult

internal class RestockActivitySlotEditorSaveResult(
    private val result: SlotEditResult,
    private val editor: RestockActivity.SlotEditor,
    private val activity: RestockActivity,
    private val after: (Boolean) -> Unit,
) : () -> Unit {

    override fun invoke() {
        when (result) {
            is SlotEditResult.Ok -> {
                // Keeps the slot returned by the save, so later edits start from it.
                editor.slot = result.slot
                activity.tvStatus.text = "${activity.itemLabel(result.slot.logicalChannel)} 已保存"
                after(true)
            }
            is SlotEditResult.Rejected -> {
                activity.tvStatus.text = result.reason
                activity.toast(result.reason)
                after(false)
            }
        }
    }
}
