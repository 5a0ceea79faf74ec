/*
 * Request and reply transport, where isComplete tells it when the bytes form a whole reply.
 */
package com.talvovik.vending.hardware.hal

interface StationPort {
    fun exchange(
        request: ByteArray,
        timeoutMs: Long,
        isComplete: (ByteArray) -> Boolean,
    ): ExchangeResult
}
