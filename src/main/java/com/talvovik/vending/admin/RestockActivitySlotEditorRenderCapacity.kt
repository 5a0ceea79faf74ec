/*
 * Returns the current value held by the capacity input's number.
 */
package com.talvovik.vending.admin

internal class RestockActivitySlotEditorRenderCapacity(
    private val capacity: RestockActivity.NumberInput,
) : () -> Int {

    override fun invoke(): Int = capacity.number.value
}
