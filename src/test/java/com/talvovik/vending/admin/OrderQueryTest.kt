/*
 * Checks OrderQuery.apply on five orders with distinct creation times. It keeps orders whose state
 * is in the filter's group and sorts by createdAt, descending when newestFirst. IN_PROGRESS holds
 * HOLDING and REVERSING (e at 5 before b at 3), and ABNORMAL holds MANUAL_REVIEW and
 * FAILED_REVERSAL. ALL keeps every order, and COMPLETED.matches keeps only a.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderState
import org.junit.Assert.assertEquals
import org.junit.Test

class OrderQueryTest {

    private val orders = listOf(
        Order("a", 100, OrderState.COMPLETED, createdAt = 2),
        Order("b", 100, OrderState.REVERSING, createdAt = 3),
        Order("c", 100, OrderState.MANUAL_REVIEW, createdAt = 1),
        Order("d", 100, OrderState.FAILED_REVERSAL, createdAt = 4),
        Order("e", 100, OrderState.HOLDING, createdAt = 5),
    )

    @Test fun filtersByStateGroupThenSortsByCreationTime() {
        assertEquals(listOf("e", "b"), OrderQuery.apply(orders, OrderFilter.IN_PROGRESS, newestFirst = true).map { it.id })
        assertEquals(listOf("c", "d"), OrderQuery.apply(orders, OrderFilter.ABNORMAL, newestFirst = false).map { it.id })
        assertEquals(listOf("c", "a", "b", "d", "e"), OrderQuery.apply(orders, OrderFilter.ALL, newestFirst = false).map { it.id })
        assertEquals(listOf("a"), orders.filter(OrderFilter.COMPLETED::matches).map { it.id })
    }
}
