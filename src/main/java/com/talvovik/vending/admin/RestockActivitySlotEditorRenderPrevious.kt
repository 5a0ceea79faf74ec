/*
 * Moves the slot editor back one slot through go(-1).
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderPrevious(
    private val editor: RestockActivity.SlotEditor,
) : () -> Unit {

    override fun invoke() { editor.go(-1) }
}
