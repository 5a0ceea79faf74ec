/*
 * Defines the admin order-list filters, each pairing a display label with the set of states it
 * keeps, where a null set keeps every order.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderState

/**
 * 订单筛选条件。
 *
 * 注意：
 * - [states]=null 表示“全部”，不做状态过滤；否则仅保留 [states] 内的订单。
 * - 这里只做内存内筛选，不改订单状态。
 */
enum class OrderFilter(
    val label: String,
    /**
     * 命中的状态集合；null 代表“不筛选”。
     */
    val states: Set<OrderState>?,
) {
    ALL("全部", null),
    /**
     * REVERSING counts as in progress, so an order that is partway through a refund appears here
     * and not under REFUNDED.
     */
    IN_PROGRESS("进行中", setOf(OrderState.CREATED, OrderState.HOLDING, OrderState.DISPENSING, OrderState.REVERSING)),
    COMPLETED("已完成", setOf(OrderState.COMPLETED)),
    REFUNDED("已退款", setOf(OrderState.REFUNDED)),
    ABNORMAL("异常", setOf(OrderState.FAILED_REVERSAL, OrderState.MANUAL_REVIEW)),
    CANCELLED("已取消", setOf(OrderState.CANCELLED)),
    ;

    /** 该筛选是否命中给定订单。 */
    fun matches(order: Order): Boolean = states == null || order.state in states
}
