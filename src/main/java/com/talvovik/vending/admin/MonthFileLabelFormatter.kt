/*
 * Builds one list label for a month file from its label, key, order count and amount, with the
 * amount formatted by the activity's yuan helper.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.data.OrderMonthFiles

internal class MonthFileLabelFormatter(private val activity: RestockActivity)
    :
    (OrderMonthFiles.MonthFile) -> CharSequence {
    override fun invoke(
        it: OrderMonthFiles.MonthFile,
    ): CharSequence {
        with(activity) {
            return "${it.label}（${it.key}）：${it.orderCount} 条 · ${yuan(it.amountCents)}"
        }
    }
}
