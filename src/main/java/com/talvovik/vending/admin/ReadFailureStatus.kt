/*
 * Shows a read failure in the status bar, using the exception's simple class name when it has no
 * message.
 */
package com.talvovik.vending.admin

/** 货道/订单/会员读取失败：在状态栏显示失败原因。 */
internal class ReadFailureStatus(
    private val activity: RestockActivity,
    private val t: Throwable,
) : () -> Unit {
    override fun invoke() {
        activity.tvStatus.text = "读取失败：${t.message ?: t.javaClass.simpleName}"
    }
}
