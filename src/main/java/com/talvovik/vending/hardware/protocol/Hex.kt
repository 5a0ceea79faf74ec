/*
 * Renders bytes as uppercase two-digit hex separated by single spaces, so 0x0A,0xFF gives "0A FF"
 * and an empty array gives an empty string.
 */
package com.talvovik.vending.hardware.protocol

import java.util.Locale

object Hex {
    fun format(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val builder = StringBuilder(bytes.size * 3)
        for ((index, byte) in bytes.withIndex()) {
            if (index > 0) builder.append(' ')
            val value = byte.toInt() and 0xFF
            builder.append(String.format(Locale.US, "%02X", value))
        }
        return builder.toString()
    }
}
