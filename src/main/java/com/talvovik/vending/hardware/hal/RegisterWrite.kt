/*
 * The result of a verified write; mismatch stays false when there is no readback.
 */
package com.talvovik.vending.hardware.hal

data class RegisterWrite(
    val ok: Boolean,
    val target: Int,
    val readBack: Int?,
    val message: String
) {
    /** 有回读值且与目标值不一致。 */
    val mismatch: Boolean get() = readBack != null && readBack != target
}
