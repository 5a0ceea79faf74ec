package com.talvovik.vending.admin

/**
 * Steps the bound input up by one per press through adjust.
 */
private class RestockActivityNumberInputPlus(
    private val input: RestockActivity.NumberInput,
) : () -> Unit {

    override fun invoke() { input.adjust(1) }
}
