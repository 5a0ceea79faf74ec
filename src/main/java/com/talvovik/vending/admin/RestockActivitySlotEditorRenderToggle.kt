/*
 * Flips the enabled state of the slot open in the slot editor.
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderToggle(
    private val editor: RestockActivity.SlotEditor,
) : () -> Unit {

    override fun invoke() { editor.toggleEnabled() }
}
