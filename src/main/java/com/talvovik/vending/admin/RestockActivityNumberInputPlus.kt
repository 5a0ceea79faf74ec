/*
 * Raises the bound number input by one through adjust(1).
 */
package com.talvovik.vending.admin

internal class RestockActivityNumberInputPlus(
    private val input: RestockActivity.NumberInput,
) : () -> Unit {

    override fun invoke() { input.adjust(1) }
}
