package com.talvovik.vending.hardware.hal

/** 单板通信结论。 */
data class ProbeOutcome(
    val ok: Boolean,
    val failure: ProbeFailure? = null,
    val message: String,
    val rawHex: String = "",
    val elapsedMs: Long = 0
)
