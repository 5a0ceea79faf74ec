/*
 * Exposes the Crc16 object through the FrameChecksum interface as the MODBUS_CRC16 kind,
 * delegating both operations to it.
 */
package com.talvovik.vending.hardware.protocol

object ModbusCrc16Checksum : FrameChecksum {
    override val kind = ChecksumKind.MODBUS_CRC16

    override fun append(payload: ByteArray): ByteArray = Crc16.append(payload)

    override fun isValid(frame: ByteArray): Boolean = Crc16.isValid(frame)
}
