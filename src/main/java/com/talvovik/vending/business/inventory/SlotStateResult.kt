/*
 * Ok carries the slot and whether the operation changed it; Rejected carries the reason.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot

/** 货道状态操作结果。 */
sealed class SlotStateResult {
    data class Ok(val slot: Slot, val changed: Boolean) : SlotStateResult()
    data class Rejected(val reason: String) : SlotStateResult()
}
