/*
 * Reads the stock input's current number value on each call.
 */
package com.talvovik.vending.admin

/** 库存输入框的当前值。 */
class StockValueProvider(
    private val stock: RestockActivity.NumberInput
) : () -> Int {
    override fun invoke(): Int = stock.number.value
}
