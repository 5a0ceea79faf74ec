package com.talvovik.vending.business.model

/**
 * 一笔订单。
 *
 * @param id 订单号
 * @param cardId 使用的卡 id
 * @param accountId 使用的账户 id
 * @param line 订单项；可为 null
 * @param amountCents 金额（分）
 * @param note 说明（如失败/复核原因）
 */
data class Order(
    val id: String,
    val amountCents: Long,
    val state: OrderState,
    val cardId: Long? = null,
    val accountId: Long? = null,
    val line: OrderLine? = null,
    val note: String? = null,
    val createdAt: Long = 0L,
    val paidAt: Long? = null,
    val finishedAt: Long? = null
) {
    /**
     * 状态迁移（不可变地返回新订单）。
     *
     * 不允许的迁移抛出 IllegalArgumentException。
     * 迁移到 [OrderState.COMPLETED] 时若尚无 [paidAt] 则写入 [now]；迁移到终态时 [finishedAt] 写入 [now]。
     */
    fun transition(
        next: OrderState,
        now: Long,
        note: String? = this.note
    ): Order {
        // A refused move throws before copying. No state may move to itself, so passing the
        // current state always fails.
        require(state.canTransitionTo(next)) { "订单 $id 不允许从 $state 迁移到 $next" }
        // An earlier paidAt is kept. MANUAL_REVIEW is not terminal, so moving there leaves
        // finishedAt unchanged.
        return copy(
            state = next,
            note = note,
            paidAt = if (next == OrderState.COMPLETED) paidAt ?: now else paidAt,
            finishedAt = if (next.terminal) now else finishedAt
        )
    }
}
