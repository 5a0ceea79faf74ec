/*
 * Holds the counts from one member push and the rejected rows, and turns them into one line of
 * text.
 */
package com.talvovik.vending.business.member

/** 一次会员推送的批量结果汇总。*/
data class MemberImportSummary(
    val total: Int,
    val created: Int,
    val updated: Int,
    val unchanged: Int,
    val rejected: List<RejectedMember>,
) {
    /**
     * Rejected rows are not counted, so 3 created, 1 updated and 2 unchanged give 6.
     */
    val okCount: Int get() = created + updated + unchanged

    /** 一行汇总文本。*/
    fun message(): String = buildString {
        append("会员推送完成：共 $total 行，新增 $created，更新 $updated，未变化 $unchanged")
        // The failure count is added only when there are rejections.
        if (rejected.isNotEmpty()) append("，失败 ${rejected.size}")
    }
}
