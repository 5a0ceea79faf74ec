/*
 * Applies a finished layout change by storing the target layout and resetting the cabinet index to
 * 0. It then toasts the created, disabled and restored counts and refreshes the activity.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.CabinetRemapService
import com.talvovik.vending.business.model.CabinetLayout

internal class RestockActivityCabinetLayoutDone(
    private val activity: RestockActivity,
    private val target: CabinetLayout,
    private val result: CabinetRemapService.Result,
) : () -> Unit {

    override fun invoke() {
        activity.layout = target
        activity.cabinetIndex = 0
        val msg = "布局已应用：新建 ${result.created} 个 · 停用 ${result.disabled} 个 · 恢复 ${result.restored} 个"
        activity.toast(msg)
        activity.refresh()
    }
}
