/*
 * Filters a list of orders by an OrderFilter's state set and sorts them by creation time, without
 * changing the input list. apply filters first, so only the orders that are kept get sorted.
 * sortedBy is stable, so orders with equal createdAt keep their input order. stateLabel maps each
 * state to its list text.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderState

/**
 * 订单筛选 + 时间排序的纯逻辑。
 *
 * 关键点：
 * - 只对传入的订单做内存过滤/排序，不触发任何售货/退款动作。
 * - 按创建时间（[Order.createdAt]）排序。
 */
object OrderQuery {

    /** 按 [filter] 过滤 [orders]。 */
    fun filter(orders: List<Order>, filter: OrderFilter): List<Order> =
        if (filter.states == null) orders else orders.filter { it.state in filter.states }

    /**
     * 按创建时间排序：[newestFirst]=true 时最新在前，否则最旧在前。
     */
    fun sortByTime(orders: List<Order>, newestFirst: Boolean): List<Order> =
        if (newestFirst) orders.sortedByDescending { it.createdAt } else orders.sortedBy { it.createdAt }

    /**
     * 先筛选再按时间排序。
     */
    fun apply(orders: List<Order>, filter: OrderFilter, newestFirst: Boolean): List<Order> =
        sortByTime(filter(orders, filter), newestFirst)

    /** 订单状态的中文标签，供订单列表展示。 */
    fun stateLabel(state: OrderState): String = when (state) {
        // The when has no else branch, so it must cover every OrderState, and adding a new state
        // fails compilation until it gets a label here.
        OrderState.CREATED -> "已创建"
        OrderState.HOLDING -> "占位中"
        OrderState.DISPENSING -> "出货中"
        OrderState.COMPLETED -> "已完成"
        OrderState.REVERSING -> "退款中"
        OrderState.REFUNDED -> "已退款"
        OrderState.CANCELLED -> "已取消"
        OrderState.FAILED_REVERSAL -> "退款失败"
        OrderState.MANUAL_REVIEW -> "待人工处理"
    }
}
