/*
 * Defines the order lifecycle states and the allowed moves between them; Order.transition checks
 * canTransitionTo before copying, and entering a terminal state stamps finishedAt.
 */
package com.talvovik.vending.business.model

/**
 * 订单状态机。
 */
enum class OrderState {
    /** 已创建 */
    CREATED,
    /** 待确认 */
    HOLDING,
    /** 出货中 */
    DISPENSING,
    /** 已完成 */
    COMPLETED,
    /** 退款中 */
    REVERSING,
    /** 已退款 */
    REFUNDED,
    /** 已取消 */
    CANCELLED,
    /** 退款失败 */
    FAILED_REVERSAL,
    /** 需人工复核 */
    MANUAL_REVIEW;

    /** 终态 */
    val terminal: Boolean
        get() = this == COMPLETED ||
            this == REFUNDED ||
            this == CANCELLED ||
            this == FAILED_REVERSAL

    /** 是否允许从本状态迁移到 [next] */
    fun canTransitionTo(next: OrderState): Boolean =
        when (this) {
            // Cancellation is allowed from CREATED, HOLDING and DISPENSING, but not once REVERSING
            // begins.
            CREATED -> next == HOLDING || next == CANCELLED
            HOLDING -> next == DISPENSING || next == CANCELLED
            // DISPENSING is the only state that can reach COMPLETED.
            DISPENSING ->
                next == COMPLETED ||
                    next == REVERSING ||
                    next == MANUAL_REVIEW ||
                    next == CANCELLED
            // Every state not listed here, including MANUAL_REVIEW, falls to else and accepts no
            // further move.
            REVERSING ->
                next == REFUNDED ||
                    next == FAILED_REVERSAL ||
                    next == MANUAL_REVIEW
            else -> false
        }
}
