/*
 * Names the checksum algorithms a profile can select, each with a display label.
 */
package com.talvovik.vending.hardware.protocol

enum class ChecksumKind(val displayName: String) {
    MODBUS_CRC16("CRC16/MODBUS（poly 0xA001, init 0xFFFF，低字节在前）"),
}
