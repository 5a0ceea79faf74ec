/*
 * Abstracts a frame checksum: append it to a payload, or check a complete frame.
 */
package com.talvovik.vending.hardware.protocol

interface FrameChecksum {
    val kind: ChecksumKind

    /** 返回追加校验后的新数组；校验字节顺序由实现决定（标准 Modbus = 低字节在前）。 */
    fun append(payload: ByteArray): ByteArray

    fun isValid(frame: ByteArray): Boolean
}
