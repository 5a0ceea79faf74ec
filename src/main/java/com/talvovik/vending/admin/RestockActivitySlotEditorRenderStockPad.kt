/*
 * Opens the keypad panel on the given number input, titled "库存".
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderStockPad(
    private val pad: RestockActivity.KeypadPanel,
) : (RestockActivity.NumberInput) -> Unit {

    override fun invoke(input: RestockActivity.NumberInput) {
        pad.open(input, "库存")
    }
}
