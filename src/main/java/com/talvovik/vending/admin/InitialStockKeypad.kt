/*
 * Opens the shared keypad panel on a number input, with the initial-stock title.
 */
package com.talvovik.vending.admin

class InitialStockKeypad(
    private val keypad: RestockActivity.KeypadPanel
) : (RestockActivity.NumberInput) -> Unit {
    override fun invoke(it: RestockActivity.NumberInput) = keypad.open(it, "初始库存")
}
