/*
 * Runs after a prior step reports its outcome. Only on success does it move the editor to the
 * target index, reload it and refresh the activity.
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorGo(
    private val editor: RestockActivity.SlotEditor,
    private val target: Int,
    private val activity: RestockActivity,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        if (!ok) return
        editor.index = target
        editor.load()
        activity.refresh()
    }
}
