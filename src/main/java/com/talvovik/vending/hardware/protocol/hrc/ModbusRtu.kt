/*
 * Builds Modbus-RTU request frames that read holding registers or write one or many of them, and
 * scans received serial bytes for the first reply frame whose CRC checks out. Each encoder
 * validates its arguments and packs address, count and values high byte first into a payload. It
 * then hands the payload to frame, which adds the station and function bytes in front and passes
 * the whole array to Crc16.append. On the receive side, decode slides over the buffer one byte at
 * a time and picks a parser from the function byte. Each parser checks length and CRC before
 * returning a Decoded variant or null. The object keeps no state, so calls can come in any order.
 */
package com.talvovik.vending.hardware.protocol.hrc

import com.talvovik.vending.hardware.protocol.Crc16

/**
 * 串口 Modbus-RTU 协议。
 *
 * 帧结构: `[站号(1B)] [功能码(1B)] [数据] [CRC16(2B)]`（CRC 由 [Crc16] 计算与校验）。
 * 解码一律验 CRC，校验失败当作无此帧（[decode] 跳过坏段再找下一帧）。
 *
 * 分层：
 *  - 编码 [readHolding] / [writeSingle] / [writeMultiple]：生成完整请求帧。
 *  - 解码 [decode]：从串口缓冲里扫出响应帧还原为 [Decoded]（写单/批=回显、读=寄存器值、异常码）。
 *
 * 支持：读保持 0x03、写单 0x06、写多 0x10；异常响应 `站号|功能码|0x80|异常码|CRC`；
 * 批量写单帧不超过 32 寄存器（[MAX_BATCH_REGISTERS]，由 [writeMultiple] 强制）。
 */
object ModbusRtu {

    const val MIN_STATION = 1
    const val MAX_STATION = 100
    const val FC_READ_HOLDING = 0x03
    const val FC_WRITE_SINGLE = 0x06
    const val FC_WRITE_MULTIPLE = 0x10

    /** 批量写（功能码 0x10）单帧寄存器上限。 */
    const val MAX_BATCH_REGISTERS = 32

    /** 从串口缓冲里解出的响应帧。 */
    sealed class Decoded {
        /**
         * Shared by all four variants, so callers can match on station and function before
         * checking the concrete type.
         */
        abstract val station: Int
        abstract val function: Int

        /** 读保持响应：[values] 为各寄存器 16 位无符号值；[address] 取自调用方给出的期望地址。 */
        data class Values(
            override val station: Int,
            override val function: Int,
            val address: Int,
            val values: IntArray,
        ) : Decoded()

        /** 写单响应：回显的寄存器地址与实际值。 */
        data class SingleWritten(
            override val station: Int,
            override val function: Int,
            val address: Int,
            val value: Int,
        ) : Decoded()

        /** 写多响应：回显的起始地址与个数（无数据）。 */
        data class MultipleWritten(
            override val station: Int,
            override val function: Int,
            val address: Int,
            val count: Int,
        ) : Decoded()

        /** 异常响应（功能码最高位 1）：[function] 为原功能码（去掉 0x80）。 */
        data class ExceptionReply(
            override val station: Int,
            override val function: Int,
            val exception: ModbusException,
        ) : Decoded()
    }

    /**
     * Maps the exception-code byte of an error reply to a named case, and label gives a readable
     * message for each case.
     */
    enum class ModbusException(val code: Int, val label: String) {
        ILLEGAL_FUNCTION(0x01, "非法功能码"),
        ILLEGAL_DATA_ADDRESS(0x02, "非法寄存器地址"),
        ILLEGAL_DATA_VALUE(0x03, "非法数据值"),
        SLAVE_DEVICE_FAILURE(0x04, "从站设备故障"),
        ACKNOWLEDGE(0x05, "从站已受理，处理中"),
        SLAVE_DEVICE_BUSY(0x06, "从站忙，请稍后重试"),
        NEGATIVE_ACKNOWLEDGE(0x07, "从站拒绝执行"),
        MEMORY_PARITY_ERROR(0x08, "从站存储校验错误"),
        GATEWAY_PATH_UNAVAILABLE(0x0A, "网关路径不可用"),
        GATEWAY_TARGET_NO_RESPONSE(0x0B, "网关目标无响应"),
        UNKNOWN(-1, "未知异常码");

        companion object {
            /**
             * Searches the cases one by one, and any code not listed, such as 0x09, yields UNKNOWN
             * instead of throwing.
             */
            fun of(code: Int): ModbusException = values().firstOrNull { it.code == code } ?: UNKNOWN
        }
    }

    fun stationByte(station: Int): Byte {
        // Throws IllegalArgumentException outside 1 to 100, so every encoder rejects a bad station
        // before building bytes; within this range toByte keeps the value unchanged.
        require(station in MIN_STATION..MAX_STATION) { "站号 $station 超出 $MIN_STATION–$MAX_STATION" }
        return station.toByte()
    }

    // ---------- 编码 ----------

    /** 读多个保持寄存器（0x03）。 */
    fun readHolding(station: Int, address: Int, count: Int = 1): ByteArray {
        // With 125 registers the reply carries 250 data bytes, which still fits its one-byte byte
        // count. For example, readHolding(1, 0x0102, 2) yields 01 03 01 02 00 02 followed by the
        // CRC from Crc16.append.
        require(count in 1..125) { "一次读取数量 $count" }
        return frame(
            station, FC_READ_HOLDING,
            byteArrayOf(
                (address shr 8).toByte(), (address and 0xFF).toByte(),
                (count shr 8).toByte(), (count and 0xFF).toByte(),
            ),
        )
    }

    /** 写单个保持寄存器（0x06）。 */
    fun writeSingle(station: Int, address: Int, value: Int): ByteArray {
        // Limits the value to 16 bits, so the high and low bytes below carry all of it.
        require(value in 0..0xFFFF) { "寄存器值 $value 超出 0–65535" }
        return frame(
            station, FC_WRITE_SINGLE,
            byteArrayOf(
                (address shr 8).toByte(), (address and 0xFF).toByte(),
                (value shr 8).toByte(), (value and 0xFF).toByte(),
            ),
        )
    }

    /**
     * 批量写多个保持寄存器（0x10）。单帧最多写 [MAX_BATCH_REGISTERS] 个寄存器，
     * 超出抛 [IllegalArgumentException]（由调用方分批）。
     */
    fun writeMultiple(station: Int, address: Int, values: IntArray): ByteArray {
        require(values.isNotEmpty()) { "批量写至少需要一个寄存器" }
        require(values.size <= MAX_BATCH_REGISTERS) { "一次最多写 $MAX_BATCH_REGISTERS 个寄存器，当前 ${values.size}" }
        // The payload is laid out as start address (2 bytes), register count (2), byte count (1),
        // then two bytes per register. Three values give an 11-byte payload and a 15-byte frame
        // once station, function and CRC are added.
        val big = ByteArray(5 + values.size * 2)
        big[0] = (address shr 8).toByte(); big[1] = (address and 0xFF).toByte()
        big[2] = (values.size shr 8).toByte(); big[3] = (values.size and 0xFF).toByte()
        // At most 32 registers means at most 64 data bytes, which fits the single byte-count
        // field.
        big[4] = (values.size * 2).toByte()
        var p = 5
        // Writes each value high byte first, and toByte drops any bits above 16.
        for (v in values) { big[p++] = (v shr 8).toByte(); big[p++] = (v and 0xFF).toByte() }
        return frame(station, FC_WRITE_MULTIPLE, big)
    }

    /** 组帧：station | function | payload | CRC。 */
    private fun frame(station: Int, function: Int, payload: ByteArray): ByteArray =
        Crc16.append(byteArrayOf(stationByte(station), function.toByte()) + payload)

    // ---------- 解码（验 CRC，坏帧跳过） ----------

    /**
     * 从 [buffer] 里扫出第一个有效响应帧并还原为 [Decoded]，找不到返回 null。
     *
     * 逐字节滑动：在每个位置尝试解析「站号|功能码…」，CRC 校验通过才接受，否则逐字节前移
     * （跳过错位字节）。[expectedStation] / [expectedAddress] 可收紧匹配。
     */
    fun decode(buffer: ByteArray, expectedStation: Int = 0, expectedAddress: Int = 0): Decoded? {
        var i = 0
        // Five bytes is the shortest reply (an exception frame), so no start closer to the buffer
        // end can hold a complete frame.
        while (i + 4 < buffer.size) {
            val station = buffer[i].toInt() and 0xFF
            // An expectedStation of 0 accepts any station, and a mismatching byte is skipped
            // without parsing.
            if (expectedStation != 0 && station != expectedStation) { i++; continue }
            val fc = buffer[i + 1].toInt() and 0xFF
            // Treats the byte at i+1 as a function code only tentatively; the CRC check inside
            // each parser decides whether i really was a frame boundary.
            val parsed = when (fc) {
                FC_READ_HOLDING -> decodeRead(buffer, i, station, expectedAddress)
                FC_WRITE_SINGLE -> decodeWriteSingle(buffer, i, station)
                FC_WRITE_MULTIPLE -> decodeWriteMultiple(buffer, i, station)
                in 0x80..0xFF -> decodeException(buffer, i, station, fc)
                else -> null
            }
            // The first valid frame wins, and decode does not report how many bytes it used, so
            // later frames in the buffer are not returned.
            if (parsed != null) return parsed
            i++  // 未匹配或 CRC 失败，前移一字节找下一帧
        }
        return null
    }

    /** 读保持响应：`站号|03|字节数|数据…|CRC`。解析成功返回 [Decoded.Values]，否则 null。 */
    private fun decodeRead(buf: ByteArray, i: Int, station: Int, address: Int): Decoded.Values? {
        val byteCount = buf[i + 2].toInt() and 0xFF
        // A reply carries whole 16-bit registers, so an odd or zero count means this position
        // cannot start a read frame.
        if (byteCount == 0 || byteCount % 2 != 0) return null
        // A three-byte header plus data plus two CRC bytes; a count of 4 gives a 9-byte frame
        // holding two values.
        val total = 3 + byteCount + 2
        if (i + total > buf.size) return null
        val frame = buf.copyOfRange(i, i + total)
        // On failure, decode advances by one byte rather than by the claimed length, because the
        // count byte itself may be noise.
        if (!Crc16.isValid(frame)) return null
        val values = IntArray(byteCount / 2)
        var p = i + 3
        for (k in values.indices) {
            values[k] = ((buf[p].toInt() and 0xFF) shl 8) or (buf[p + 1].toInt() and 0xFF); p += 2
        }
        // The reply has no address field, so the expectedAddress passed to decode is stored as it
        // is and never compared.
        return Decoded.Values(station, FC_READ_HOLDING, address, values)
    }

    /** 写单响应：`站号|06|地址H|地址L|值H|值L|CRC`（地址+值=4 字节回显）。 */
    private fun decodeWriteSingle(buf: ByteArray, i: Int, station: Int): Decoded.SingleWritten? {
        // Fixed 8 bytes: station, function, two address bytes, two value bytes and two CRC bytes.
        if (i + 8 > buf.size) return null
        val frame = buf.copyOfRange(i, i + 8)
        if (!Crc16.isValid(frame)) return null
        val addr = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        val value = ((frame[4].toInt() and 0xFF) shl 8) or (frame[5].toInt() and 0xFF)
        return Decoded.SingleWritten(station, FC_WRITE_SINGLE, addr, value)
    }

    /** 写多响应：`站号|10|起始地址H|起始地址L|个数H|个数L|CRC`（无数据，长度固定 8）。 */
    private fun decodeWriteMultiple(buf: ByteArray, i: Int, station: Int): Decoded.MultipleWritten? {
        // Uses the same fixed 8-byte layout as the single-write echo, with the register count in
        // place of the value.
        if (i + 8 > buf.size) return null
        val frame = buf.copyOfRange(i, i + 8)
        if (!Crc16.isValid(frame)) return null
        val addr = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        val count = ((frame[4].toInt() and 0xFF) shl 8) or (frame[5].toInt() and 0xFF)
        return Decoded.MultipleWritten(station, FC_WRITE_MULTIPLE, addr, count)
    }

    /** 异常响应：`站号|功能码+0x80|异常码|CRC`（长度固定 5）。 */
    private fun decodeException(buf: ByteArray, i: Int, station: Int, fc: Int): Decoded.ExceptionReply? {
        // Fixed 5 bytes: station, function with the high bit set, exception code and two CRC
        // bytes.
        if (i + 5 > buf.size) return null
        val frame = buf.copyOfRange(i, i + 5)
        if (!Crc16.isValid(frame)) return null
        // Clearing the high bit restores the request's function code, so 0x83 becomes 0x03.
        return Decoded.ExceptionReply(station, fc and 0x7F, ModbusException.of(frame[2].toInt() and 0xFF))
    }
}
