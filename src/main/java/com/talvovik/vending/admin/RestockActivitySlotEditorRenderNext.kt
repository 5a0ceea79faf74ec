/*
 * Moves the slot editor forward one slot through go(1).
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderNext(
    private val editor: RestockActivity.SlotEditor,
) : () -> Unit {

    override fun invoke() { editor.go(1) }
}
