/*
 * Opens the shared keypad panel on a number input, with the channel-number title.
 */
package com.talvovik.vending.admin

/** 货道号输入：打开数字键盘。 */
class ChannelKeypad(
    private val keypad: RestockActivity.KeypadPanel
) : (RestockActivity.NumberInput) -> Unit {
    override fun invoke(it: RestockActivity.NumberInput) = keypad.open(it, "货道号")
}
