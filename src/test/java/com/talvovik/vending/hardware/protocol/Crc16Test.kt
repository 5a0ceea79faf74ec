/*
 * Pins Crc16 to CRC-16/MODBUS: the standard check value for "123456789", low-byte-first appending,
 * and rejection of corrupted or too-short frames.
 */
package com.talvovik.vending.hardware.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Crc16Test {

    @Test fun modbusCheckValueIsAppendedLowByteFirstAndValidated() {
        val data = "123456789".toByteArray()
        assertEquals(0x4B37, Crc16.compute(data))
        val frame = Crc16.append(data)
        // 0x4B37 is appended as 37 then 4B.
        assertArrayEquals(byteArrayOf(0x37, 0x4B), frame.copyOfRange(9, 11))
        assertTrue(Crc16.isValid(frame))
        // A standard Modbus read request, 01 03 00 00 00 01, carries 84 0A.
        assertTrue(Crc16.isValid(byteArrayOf(1, 3, 0, 0, 0, 1, 0x84.toByte(), 0x0A)))
        // Changing a single data byte makes the stored CRC mismatch.
        frame[0] = '0'.code.toByte()
        assertFalse(Crc16.isValid(frame))
        // A frame of only two CRC bytes is refused.
        assertFalse(Crc16.isValid(byteArrayOf(0x37, 0x4B)))
    }
}
