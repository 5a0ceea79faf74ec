/*
 * Orders slots by logical channel, smallest first, for use wherever a Comparator of Slot is
 * expected.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.Slot
import kotlin.comparisons.compareValues

/** 按逻辑货道号升序比较货道。 */
class SlotChannelComparator : Comparator<Slot> {
    override fun compare(o1: Slot, o2: Slot): Int {
        return compareValues(o1.logicalChannel, o2.logicalChannel)
    }
}
