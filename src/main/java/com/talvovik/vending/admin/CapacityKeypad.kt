/*
 * Opens the shared keypad panel on a number input, with 容量 (capacity) as its title.
 */
package com.talvovik.vending.admin

class CapacityKeypad(
    private val keypad: RestockActivity.KeypadPanel
) : (RestockActivity.NumberInput) -> Unit {
    override fun invoke(it: RestockActivity.NumberInput) = keypad.open(it, "容量")
}
