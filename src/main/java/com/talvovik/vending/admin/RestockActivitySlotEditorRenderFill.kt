/*
 * Asks the slot editor to fill the stock up to the slot's capacity.
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderFill(
    private val editor: RestockActivity.SlotEditor,
) : () -> Unit {

    override fun invoke() { editor.fillToCapacity() }
}
