/*
 * Computes the Modbus CRC16 bit by bit, appends it to a payload and checks it on a received frame.
 * Both append and isValid place the low byte first, so they agree with each other.
 */
package com.talvovik.vending.hardware.protocol

/**
 * CRC16/MODBUS：poly 0xA001（反射的 0x8005）、init 0xFFFF、反射入/反射出、xorout 0。
 */
object Crc16 {
    const val POLYNOMIAL = 0xA001
    const val INITIAL_VALUE = 0xFFFF

    fun compute(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        var crc = INITIAL_VALUE
        val end = offset + length
        var index = offset
        while (index < end) {
            // Masking turns a negative byte such as 0xFF (-1) into 255 instead of a sign-extended
            // int.
            crc = crc xor (data[index].toInt() and 0xFF)
            repeat(8) {
                val lowBit = crc and 1
                crc = crc shr 1
                if (lowBit != 0) {
                    crc = crc xor POLYNOMIAL
                }
            }
            index++
        }
        return crc and 0xFFFF
    }

    /** 返回追加了 CRC 的新数组：crc 按低字节在前追加。 */
    fun append(data: ByteArray): ByteArray {
        val crc = compute(data)
        val result = ByteArray(data.size + 2)
        data.copyInto(result, 0, 0, data.size)
        // Low byte first: a crc of 0x1234 is appended as 34 12.
        result[data.size] = (crc and 0xFF).toByte()
        result[data.size + 1] = ((crc shr 8) and 0xFF).toByte()
        return result
    }

    fun isValid(frame: ByteArray): Boolean {
        // Below three bytes there is no payload byte besides the two-byte trailer.
        if (frame.size < 3) return false
        val expected = compute(frame, 0, frame.size - 2)
        val lo = frame[frame.size - 2].toInt() and 0xFF
        val hi = frame[frame.size - 1].toInt() and 0xFF
        return lo == (expected and 0xFF) && hi == ((expected shr 8) and 0xFF)
    }
}
