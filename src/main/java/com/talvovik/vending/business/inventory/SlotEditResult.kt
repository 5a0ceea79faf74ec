/*
 * Result of a slot edit: the resulting slot, or a rejection reason.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot

sealed class SlotEditResult {
    data class Ok(val slot: Slot) : SlotEditResult()
    data class Rejected(val reason: String) : SlotEditResult()
}
