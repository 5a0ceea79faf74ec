/*
 * Enables or disables the slot open in the editor, but only after a prior step reports success. It
 * shows a pending status and runs the enable or disable call on the activity's io executor. The
 * result is then posted back through renderedOnUi. Success toasts the outcome and refreshes, while
 * a rejection shows its reason.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.SlotStateResult

internal class RestockActivitySlotEditorToggleEnabled(
    private val editor: RestockActivity.SlotEditor,
    private val activity: RestockActivity,
    private val enable: Boolean,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        if (!ok) return
        // The channel is captured before the background call, so the operation targets the slot
        // shown at trigger time even if the editor index changes later.
        val channel = editor.channels[editor.index]
        activity.tvStatus.text = if (enable) {
            "正在上架 ${activity.itemLabel(channel)}…"
        } else {
            "正在下架 ${activity.itemLabel(channel)}…"
        }
        activity.io.execute {
            val result = if (enable) {
                activity.slotMaintenance.enableSlot(channel, "补货员")
            } else {
                activity.slotMaintenance.disableSlot(channel, "补货员", "补货页下架")
            }
            activity.renderedOnUi {
                when (result) {
                    is SlotStateResult.Ok -> {
                        activity.toast(
                            if (enable) "${activity.itemLabel(channel)} 已上架"
                            else "${activity.itemLabel(channel)} 已下架"
                        )
                        // Reloads the editor only while its dialog is still showing.
                        if (editor.dialog?.isShowing == true) editor.load()
                        activity.refresh()
                    }
                    is SlotStateResult.Rejected -> {
                        activity.tvStatus.text = result.reason
                        activity.toast(result.reason)
                    }
                }
            }
        }
    }
}
