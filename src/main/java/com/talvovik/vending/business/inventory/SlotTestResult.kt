/*
 * Models a slot test's outcome: Passed carries the slot, while Failed and Rejected carry only a
 * text reason.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot

sealed class SlotTestResult {
    data class Passed(val slot: Slot) : SlotTestResult()
    data class Failed(val reason: String) : SlotTestResult()
    data class Rejected(val reason: String) : SlotTestResult()
}
