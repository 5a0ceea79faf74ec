/*
 * Bundles a match flag, an optional frame and a text note.
 */
package com.talvovik.vending.hardware.protocol

data class WriteEchoResult(
    val matched: Boolean,
    val frame: ByteArray?,
    val note: String,
)
