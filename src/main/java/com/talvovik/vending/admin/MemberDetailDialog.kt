/*
 * Builds and shows a read-only detail dialog from a member view and a list of ledger entries. The
 * ledger lines are rendered into their own string first and then added to the end of the main body
 * text. All money values pass through the activity's yuan formatter. The neutral and negative
 * buttons pass the same member to the activity's recharge and edit dialogs, and the positive
 * button only closes.
 */
package com.talvovik.vending.admin

import android.app.AlertDialog

import com.talvovik.vending.R
import com.talvovik.vending.business.member.MemberView
import com.talvovik.vending.business.member.cardStatusLabel
import com.talvovik.vending.business.model.LedgerEntry

/** 会员详情：卡号/姓名/手机号/状态/余额/限额/今日消费/最近资金记录，附充值与改名/状态入口。 */
class MemberDetailDialog(
    private val activity: RestockActivity,
    private val member: MemberView,
    private val entries: List<LedgerEntry>
) : () -> Unit {
    override fun invoke() {
        val m = member
        val acc = m.account
        val ledgerText = buildString {
            val fmt = activity.ledgerTimeFormat
            // Each entry becomes one line with its time, kind label, signed amount and balance
            // after. An empty list gives a single placeholder instead.
            if (entries.isEmpty()) append("（暂无）") else entries.forEach {
                append(fmt.format(it.createdAt)).append("  ")
                append(activity.ledgerKindLabel(it.kind)).append("  ")
                // A zero amount is shown as not affecting the balance. Otherwise the sign is put
                // before the formatted absolute value, so -150 cents becomes "-" followed by
                // yuan(150).
                append(if (it.signedCents == 0L) "—（不影响余额）"
                       else (if (it.signedCents > 0) "+" else "-") +
                            activity.yuan(kotlin.math.abs(it.signedCents)))
                append("  余额 ").append(activity.yuan(it.balanceAfter)).append('\n')
            }
        }
        val body = buildString {
            append("卡号：").append(m.cardNoMask).append('\n')
            append("姓名：").append(m.name.ifBlank { "未命名" }).append('\n')
            append("手机号：未采集（当前数据模型未保存手机号）").append('\n')
            append("状态：").append(cardStatusLabel(m.status)).append('\n')
            append("余额：").append(activity.yuan(acc.balanceCents)).append('\n')
            append("可用：").append(activity.yuan(acc.availableCents)).append('\n')
            append("单笔限额：").append(activity.yuan(acc.singleLimitCents)).append('\n')
            append("日限额：").append(activity.yuan(acc.dailyLimitCents)).append('\n')
            append("今日已消费：").append(activity.yuan(acc.todaySpentCents)).append('\n')
            append("\n最近资金记录：\n").append(ledgerText)
            append("\n写操作（充值/改名/改状态）都需要二次确认并记入操作日志。")
        }
        // The dialog uses the app's VemDialog style and puts the masked card number in its title.
        AlertDialog.Builder(activity, R.style.VemDialog)
            .setTitle("会员详情 · ${member.cardNoMask}")
            .setMessage(body)
            .setPositiveButton("关闭", null)
            .setNeutralButton("充值…") { _, _ -> activity.showRechargeDialog(member) }
            .setNegativeButton("改名/状态…") { _, _ -> activity.showEditMemberDialog(member) }
            .show()
    }
}
