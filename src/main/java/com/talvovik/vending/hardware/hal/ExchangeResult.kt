/*
 * Holds one exchange's reply bytes and elapsed time; a null error means success.
 */
package com.talvovik.vending.hardware.hal

/** exchange 结果；error 为空即成功 */
data class ExchangeResult(val bytes: ByteArray, val elapsedMs: Long, val error: String? = null) {
    val ok: Boolean get() = error == null
}
