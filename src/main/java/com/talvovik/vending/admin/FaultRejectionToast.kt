/*
 * When invoked, shows the stored rejection reason as a toast on the restock activity.
 */
package com.talvovik.vending.admin

/** 出货测试被拒绝：提示原因。 */
class FaultRejectionToast(
    private val activity: RestockActivity,
    private val rejection: String
) : () -> Unit {
    override fun invoke() {
        activity.toast(rejection)
    }
}
