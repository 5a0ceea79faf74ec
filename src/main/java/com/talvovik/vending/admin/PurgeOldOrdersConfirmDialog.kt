/*
 * Runs after old month files have been counted. It resets the status bar to the current order
 * count, then either toasts that no file predates the cutoff or shows a confirmation listing the
 * months, totals and boundary. purgeOldOrders is called only from the positive button and receives
 * the same cutoff that the message shows.
 */
package com.talvovik.vending.admin

import android.app.AlertDialog
import com.talvovik.vending.R
import com.talvovik.vending.data.OrderMonthFiles

/** 旧月份文件清点完成：更新状态栏，并弹确认框（或提示无可清文件）。 */
internal class PurgeOldOrdersConfirmDialog(
    private val activity: RestockActivity,
    private val old: List<OrderMonthFiles.MonthFile>, private val cutoff: String, private val cutoffLabel: String, private val current: String,
    private val monthsText: String, private val totalCount: Int, private val totalAmount: Long,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // If no data has been loaded yet, lastData is null and the count reads 0.
            tvStatus.text = "订单共 ${lastData?.orders?.size ?: 0} 条"
            // An empty list returns before any dialog, so nothing can be deleted in that case.
            if (old.isEmpty()) {
                toast("没有早于 $cutoff（$cutoffLabel）的订单月份文件，无需清除")
                return
            }
            AlertDialog.Builder(activity, R.style.VemDialog)
                .setTitle("清除半年前订单")
                .setMessage(
                    "当前月份 $current，往前推 6 个月为边界 $cutoff（$cutoffLabel）。\n" +
                        "只删除严格早于该边界的月份文件，当月及近 6 个月不会动。\n\n" +
                        monthsText +
                        "\n\n共 ${old.size} 份月份文件、${totalCount} 条订单（${yuan(totalAmount)}），删除后不可恢复。"
                )
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除") { _, _ -> purgeOldOrders(cutoff) }
                .show()
        }
    }
}
