/*
 * Opens the keypad panel on the given number input, titled "容量".
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderCapacityPad(
    private val pad: RestockActivity.KeypadPanel,
) : (RestockActivity.NumberInput) -> Unit {

    override fun invoke(input: RestockActivity.NumberInput) {
        pad.open(input, "容量")
    }
}
