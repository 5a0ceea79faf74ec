/*
 * Shows the message in the status bar and as a toast, then refreshes the activity's list.
 */
package com.talvovik.vending.admin

/** 写操作结束：状态条 + Toast + 列表刷新。 */
class WriteStatusUpdate(
    private val activity: RestockActivity,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        activity.tvStatus.text = message
        activity.toast(message)
        activity.refresh()
    }
}
