/*
 * Opens the keypad panel in price mode on the given price input, titled "单价".
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderPricePad(
    private val pad: RestockActivity.KeypadPanel,
) : (RestockActivity.PriceInput) -> Unit {

    override fun invoke(input: RestockActivity.PriceInput) {
        pad.openPrice(input, "单价")
    }
}
