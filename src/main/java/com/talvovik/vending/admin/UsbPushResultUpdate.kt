/*
 * Reports a finished USB push in the status bar and as a toast, without refreshing any data.
 */
package com.talvovik.vending.admin

/** 推送到 U 盘完成：更新状态栏并提示结果。 */
internal class UsbPushResultUpdate(
    private val activity: RestockActivity,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        activity.tvStatus.text = message
        activity.toast(message)
    }
}
