/*
 * Returns the current value held by the stock input's number.
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderStock(
    private val stock: RestockActivity.NumberInput,
) : () -> Int {

    override fun invoke(): Int = stock.number.value
}
