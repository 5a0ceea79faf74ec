package com.talvovik.vending.admin

/** 货道在编辑器外被改动：通知活动编辑器刷新本格。 */
class SlotChangeNotifier(
    private val activity: RestockActivity,
    private val channel: Int
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no editor is currently open.
        activity.activeEditor?.onExternalChange(channel)
    }
}
