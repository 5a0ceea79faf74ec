/*
 * Sort key that returns a row's logical channel, for selector-based sorting.
 */
package com.talvovik.vending.admin

object SlotChannelKey : (RestockActivity.SlotRow) -> Comparable<*> {
    override fun invoke(it: RestockActivity.SlotRow): Comparable<*> {
        return it.slot.logicalChannel
    }
}
