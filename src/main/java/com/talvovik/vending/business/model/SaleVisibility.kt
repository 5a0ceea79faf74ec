package com.talvovik.vending.business.model

/**
 * 销售可见性：由 sellable 决定哪些格可售。
 */
object SaleVisibility {

    /** 可售格 = sellable == true */
    fun visible(slots: List<Slot>): List<Slot> = slots.filter { it.sellable }
}
