/*
 * Reads the capacity input's current number value each time it is invoked.
 */
package com.talvovik.vending.admin

class CapacityValueProvider(
    private val capacity: RestockActivity.NumberInput
) : () -> Int {
    override fun invoke(): Int = capacity.number.value
}
