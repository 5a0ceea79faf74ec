package com.talvovik.vending.business.account

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Turns a card number into what the machine stores: the keyed digest (HMAC-SHA256 under this
 * terminal's secret, hex) used as the lookup key, and a printable mask. The full number is never
 * stored.
 */
class CardHasher(secret: ByteArray) {

    private val key = SecretKeySpec(secret, ALGORITHM)

    fun hash(cardNo: String): String {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(key)
        return mac.doFinal(cardNo.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /** Shows at most the last 4 characters, and never more than half of the number. */
    fun mask(cardNo: String): String {
        val keep = minOf(4, cardNo.length / 2)
        return "*".repeat(cardNo.length - keep) + cardNo.takeLast(keep)
    }

    companion object {
        private const val ALGORITHM = "HmacSHA256"

        fun generateSecret(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
    }
}
