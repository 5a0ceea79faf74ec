package com.talvovik.vending.admin

/** 价格输入：打开价格键盘。 */
class PriceKeypad(
    private val keypad: RestockActivity.KeypadPanel
) : (RestockActivity.PriceInput) -> Unit {
    /**
     * Prices use openPrice rather than the integer keypad used elsewhere.
     */
    override fun invoke(it: RestockActivity.PriceInput) = keypad.openPrice(it, "单价")
}
