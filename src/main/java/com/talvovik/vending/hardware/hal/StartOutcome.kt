/*
 * Records whether a start was accepted, with message and reply hex.
 */
package com.talvovik.vending.hardware.hal

data class StartOutcome(
    val accepted: Boolean,
    val message: String,
    val rawHex: String = "",
)
