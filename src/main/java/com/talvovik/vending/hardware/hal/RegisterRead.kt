/*
 * The result of one register read; value is null on every failure.
 */
package com.talvovik.vending.hardware.hal

data class RegisterRead(
    val ok: Boolean,
    val value: Int?,
    val message: String,
    val rawHex: String = ""
)
