package com.talvovik.vending.business.member

/** 单行结果。*/
sealed class MemberResult {
    /**
     * 已处理。
     * @param created 是否新建（false 表示更新已有会员）
     * @param movedCents 余额变动
     * @param changed 是否相对旧值有变化
     */
    data class Ok(
        val member: MemberView,
        val created: Boolean,
        val movedCents: Long,
        val changed: Boolean,
    ) : MemberResult()

    /**
     * Identifies the row by cardNoMask instead of the raw MemberRow.cardNo, together with a
     * failure reason.
     */
    data class Rejected(val cardNoMask: String, val reason: String) : MemberResult()
}
