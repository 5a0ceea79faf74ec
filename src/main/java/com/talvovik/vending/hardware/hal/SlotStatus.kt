/*
 * Pairs a slot availability flag with an optional reason string.
 */
package com.talvovik.vending.hardware.hal

data class SlotStatus(
    val available: Boolean,
    val reason: String?
)
