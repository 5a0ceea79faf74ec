/*
 * Builds Modbus-RTU request frames for a board described by a BoardProfile, and scans raw receive
 * buffers for matching replies. Single-register read and write frames are built from the profile's
 * slave id plus big-endian address and value bytes, then finished by the shared checksum.
 * Multi-register writes are passed to ModbusRtu. Both find methods slide over a buffer that may
 * contain noise or partial data, and they act on the first checksum-valid frame they meet.
 */
package com.talvovik.vending.hardware.protocol

import com.talvovik.vending.hardware.protocol.hrc.ModbusRtu

/**
 * 基于 Modbus-RTU 的板卡通信协议。
 *
 * 用 0x03 读保持寄存器、0x06 写单个寄存器，校验只支持 MODBUS CRC16。
 */
class ModbusRtuProtocol(override val profile: BoardProfile) : BoardProtocol {

    /**
     * This is chosen from the profile before init runs, and the init block then rejects any
     * profile whose kind is not MODBUS_CRC16.
     */
    override val checksum = Checksums.of(profile.checksumKind)

    init {
        require(profile.checksumKind == ChecksumKind.MODBUS_CRC16) {
            "ModbusRtuProtocol 只支持 ${ChecksumKind.MODBUS_CRC16.displayName}"
        }
    }

    override fun registerAddress(channel: Int): Int = profile.registerAddress(channel)

    override fun buildStartFrame(channel: Int): ByteArray =
        buildRegisterWriteFrame(registerAddress(channel), profile.startValue)

    override fun buildReadFrame(channel: Int): ByteArray =
        buildRegisterReadFrame(profile.registerAddress(channel), profile.readRegisterCount)

    override fun buildRegisterReadFrame(address: Int, count: Int): ByteArray {
        // Both 16-bit fields are split high byte first, so address 0x1234 becomes 0x12, 0x34; 125
        // is the Modbus per-request register limit.
        require(address in 0..0xFFFF) { "寄存器地址 $address 超出 0–65535" }
        require(count in 1..0x7D) { "一次读取寄存器数量 $count 超出 1–125" }
        // 0x03 READ_HOLDING_REGISTERS：从机地址 03 起始地址Hi Lo 数量Hi Lo + 校验
        return checksum.append(
            byteArrayOf(
                profile.slaveId.toByte(), 0x03,
                (address shr 8).toByte(), (address and 0xFF).toByte(),
                (count shr 8).toByte(), (count and 0xFF).toByte()
            )
        )
    }

    override fun buildRegisterWriteFrame(address: Int, value: Int): ByteArray {
        require(address in 0..0xFFFF) { "寄存器地址 $address 超出 0–65535" }
        require(value in 0..0xFFFF) { "寄存器值 $value 超出 0–65535" }
        // 0x06 WRITE_SINGLE_REGISTER：从机地址 06 寄存器地址Hi Lo 值Hi Lo + 校验
        return checksum.append(
            byteArrayOf(
                profile.slaveId.toByte(), 0x06,
                (address shr 8).toByte(), (address and 0xFF).toByte(),
                (value shr 8).toByte(), (value and 0xFF).toByte()
            )
        )
    }

    override fun buildRegisterWriteMultipleFrame(address: Int, values: IntArray): ByteArray =
        ModbusRtu.writeMultiple(profile.slaveId, address, values)

    // ---- 应答 ----

    /** `03` 读应答：在缓冲区里找从机地址、功能码相符且校验通过的帧，取第一个寄存器的值。 */
    override fun findReadResponse(buffer: ByteArray): ReadStatusResponse? {
        val slaveId = profile.slaveId
        val fn = profile.readFunctionCode
        var index = 0
        // At least five bytes must remain from index: slave, function, byte count and two data
        // bytes.
        while (index + 4 < buffer.size) {
            val a = buffer[index].toInt() and 0xFF
            val b = buffer[index + 1].toInt() and 0xFF
            if (a == slaveId && b == fn) {
                val byteCount = buffer[index + 2].toInt() and 0xFF
                // A count below 2 cannot carry a whole register, so this position is skipped.
                if (byteCount < 2) {
                    index++
                    continue
                }
                // Frame length is the 3-byte header, plus the data, plus 2 checksum bytes, so
                // byteCount 2 gives 7 bytes. An incomplete tail stops the scan and the method
                // returns null.
                if (index + 3 + byteCount + 2 > buffer.size) {
                    break   // 后续数据不足
                }
                val end = index + 3 + byteCount + 2
                val frame = buffer.copyOfRange(index, end)
                if (checksum.isValid(frame)) {
                    // Only the first register is taken, big-endian: data bytes 0x01 0x2C give 300.
                    val raw = ((frame[3].toInt() and 0xFF) shl 8) or (frame[4].toInt() and 0xFF)
                    return ReadStatusResponse(raw, profile.statusOf(raw), frame)
                }
            }
            index++
        }
        return null
    }

    /** `06` 写应答：找到校验通过的应答帧后与请求逐字节比对，一致才算回显成功。 */
    override fun findWriteEcho(buffer: ByteArray, request: ByteArray): WriteEchoResult {
        val slaveId = profile.slaveId
        // The expected function code is taken from the request itself, and the profile's code is
        // used when the request is too short.
        val fn = if (request.size > 1) request[1].toInt() and 0xFF else profile.startFunctionCode
        val frameLen = request.size
        var index = 0
        // Each candidate window is exactly as long as the request, because a 06 reply echoes the
        // request byte for byte.
        while (index + frameLen <= buffer.size) {
            val a = buffer[index].toInt() and 0xFF
            val b = buffer[index + 1].toInt() and 0xFF
            if (a == slaveId && b == fn) {
                val frame = buffer.copyOfRange(index, index + frameLen)
                // The first checksum-valid window decides the result, and a mismatched echo is
                // returned as a failure without scanning further.
                if (checksum.isValid(frame)) {
                    val matches = frame.contentEquals(request)
                    return WriteEchoResult(
                        matches, frame,
                        if (matches) "回显与请求一致" else "收到写应答，但与请求不一致"
                    )
                }
            }
            index++
        }
        return WriteEchoResult(false, null, "未收到写命令回显")
    }

    override fun describeStatus(rawValue: Int): String = profile.describeStatus(rawValue)
}
