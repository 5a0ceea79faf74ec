/*
 * Reports a finished purge in both the status bar and a toast, then calls refresh so the lists
 * reflect the deleted months.
 */
package com.talvovik.vending.admin

/** 半年前订单清除完成：更新状态栏、提示结果并刷新。 */
internal class PurgeResultUpdate(
    private val activity: RestockActivity,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        activity.tvStatus.text = message
        activity.toast(message)
        activity.refresh()
    }
}
