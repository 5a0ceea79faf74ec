/*
 * Toasts a layout-change failure, using the exception message or, when that is null, the class's
 * simple name.
 */
package com.talvovik.vending.admin

internal class RestockActivityCabinetLayoutFailed(
    private val activity: RestockActivity,
    private val error: Throwable,
) : () -> Unit {

    override fun invoke() {
        activity.toast("调整失败：${error.message ?: error.javaClass.simpleName}")
    }
}
