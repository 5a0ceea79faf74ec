/*
 * Decides what to show when a new cabinet layout is requested. An unchanged layout only raises a
 * toast. Otherwise it builds a message with the target layout's dimensions, the channels to
 * create, disable and restore, and warnings about the driver board, then asks for confirmation.
 * applyCabinetLayout is called only from the positive button, so nothing changes until the user
 * agrees.
 */
package com.talvovik.vending.admin

import android.app.AlertDialog
import com.talvovik.vending.R
import com.talvovik.vending.business.inventory.CabinetRemapService
import com.talvovik.vending.business.model.CabinetLayout

/** 柜体布局重映射确认：布局无变化时提示，否则列出影响并弹确认框。 */
internal class CabinetLayoutConfirmDialog(
    private val impact: CabinetRemapService.Impact,
    private val activity: RestockActivity,
    private val boardCapacity: Int?,
    private val target: CabinetLayout,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // An empty impact means there is nothing to create, disable or restore, so no dialog
            // is built.
            if (impact.isEmpty) {
                toast("布局没有变化，不需要重映射")
                return
            }
            // A null capacity means no board is configured, which gets its own hint instead. For
            // example, 60 total slots against a capacity of 48 triggers the warning, while 48
            // against 48 does not.
            val exceedsBoard = boardCapacity != null && target.totalSlots > boardCapacity
            val message = buildString {
                append(
                    "将改为 ${target.cabinets} 个柜 · 每柜 ${target.floorsPerCabinet} 层 · " +
                        "每层 ${target.slotsPerFloor} 个 · 共 ${target.totalSlots} 个货道。\n\n"
                )
                append("新建货道：${impact.toCreate.size} 个")
                // Each category appends a channelSummary only when its list is non-empty, so an
                // empty category shows just its count of 0.
                if (impact.toCreate.isNotEmpty()) append("（${activity.channelSummary(impact.toCreate)}）")
                append("\n置为不可用：${impact.toDisable.size} 个")
                if (impact.toDisable.isNotEmpty()) append("（${activity.channelSummary(impact.toDisable)}）")
                append("\n自动恢复：${impact.toRestore.size} 个")
                if (impact.toRestore.isNotEmpty()) append("（${activity.channelSummary(impact.toRestore)}）")
                append("\n\n单价、库存、销量都不会删除；超出布局的货道只是标记为不可用。")
                append("\n新建货道容量与初始库存均为 5、未定价，设好价格后才能售卖。")
                // The no-board hint and the over-capacity warning never both appear, because
                // exceedsBoard requires a non-null capacity.
                if (boardCapacity == null) {
                    append("\n\n提示：尚未配置驱动板。货道可以先建好，出货前要在「专业调试」里配置串口与板卡。")
                }
                if (exceedsBoard) {
                    append(
                        "\n\n注意：布局共 ${target.totalSlots} 个货道，超过已配置驱动板可承载的 " +
                            "$boardCapacity 个。超出部分的货道建得出来但出不了货，请先在「专业调试」里增加驱动板。"
                    )
                }
            }
            AlertDialog.Builder(activity, R.style.VemDialog)
                .setTitle("柜体布局")
                .setMessage(message)
                .setPositiveButton("应用并重映射") { _, _ -> applyCabinetLayout(target) }
                .setNegativeButton("取消", null)
                .show()
        }
    }
}
