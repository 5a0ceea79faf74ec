/*
 * Opens the fault-test confirmation for the slot held by the editor, wrapping it in a SlotRow
 * first.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.Slot

internal class RestockActivitySlotEditorFaultTest(
    private val activity: RestockActivity,
    private val current: Slot,
) : () -> Unit {

    override fun invoke() {
        activity.confirmFaultTest(RestockActivity.SlotRow(current))
    }
}
