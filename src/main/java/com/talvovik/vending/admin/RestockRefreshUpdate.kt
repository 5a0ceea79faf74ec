/*
 * Applies freshly read admin data. It reloads the cabinet layout first so that counting and
 * rendering use the current configuration, then updates the status summary and renders the data.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.core.config.CabinetConfig

/** 货道/订单/会员读取完成：按最新配置布局更新状态栏并渲染列表。 */
internal class RestockRefreshUpdate(
    private val activity: RestockActivity,
    private val data: RestockActivity.AdminData,
) : () -> Unit {
    override fun invoke() {
        activity.layout = CabinetConfig.load()
        val totalSlots = activity.layout.totalSlots
        // 布局之外的货道不计入个数。
        val slotCount = data.slots.count { it.slot.logicalChannel in 1..totalSlots }
        activity.tvStatus.text = "货道 ${slotCount} 个 · 订单 ${data.orders.size} 单 · 会员 ${data.members.size} 位"
        activity.render(data)
    }
}
