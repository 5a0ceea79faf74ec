/*
 * Maps each ChecksumKind to its FrameChecksum; because the when is exhaustive, adding a new kind
 * forces it to be handled here.
 */
package com.talvovik.vending.hardware.protocol

object Checksums {
    val MODBUS_CRC16: FrameChecksum = ModbusCrc16Checksum

    fun of(kind: ChecksumKind): FrameChecksum = when (kind) {
        ChecksumKind.MODBUS_CRC16 -> MODBUS_CRC16
    }
}
