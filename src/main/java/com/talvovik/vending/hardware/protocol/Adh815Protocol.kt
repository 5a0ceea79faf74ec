/*
 * Builds and parses ADH815 driver-board frames, each made of the slave address, a command byte,
 * optional data and the checksum chosen from the profile, which init requires to be Modbus CRC16.
 * Query frames are POLL frames that carry no motor number, start frames carry the motor index from
 * the profile's register mapping, and ack frames carry nothing beyond the command. Reply parsers
 * slide over the buffer one byte at a time until they find a frame with host address 0, the
 * expected command and a valid checksum, so leading noise is skipped. findWriteEcho reuses the
 * start-reply parser, so a write counts as matched only when the start was accepted.
 */
package com.talvovik.vending.hardware.protocol

/**
 * ADH815 协议实现：帧格式为 `[地址][命令][数据…]` + CRC16/MODBUS。
 *
 * 不负责串口读写（字节由外部收到后交给本类解析）。
 *
 * @param profile 设备板型参数，必须是 adh815（CRC16/MODBUS）。
 */
class Adh815Protocol(override val profile: BoardProfile) : BoardProtocol {

    /**
     * Chosen once at construction and shared by frame building and all reply checks.
     */
    override val checksum: FrameChecksum = Checksums.of(profile.checksumKind)
    override val startReplyMode: StartReplyMode = StartReplyMode.RESULT_CODE

    /**
     * A wrong profile fails here, before any frame can be built with the wrong layout or checksum.
     */
    init {
        require(profile.id == "adh815") { "Adh815Protocol 只能用于 adh815 profile" }
        require(profile.checksumKind == ChecksumKind.MODBUS_CRC16) {
            "ADH815 使用 ${ChecksumKind.MODBUS_CRC16.displayName}"
        }
    }

    /** 读设备 ID 帧（命令 `0x01`）。 */
    fun buildIdentityFrame(): ByteArray = frame(CMD_ID)

    /** 查询状态帧 POLL（命令 `0x03`）；电机号只做范围校验，不写入帧。 */
    override fun buildReadFrame(channel: Int): ByteArray {
        // The poll frame is the same for every channel, so channels 1 and 5 produce identical
        // bytes once they pass this check.
        require(channel in profile.channelRange) { "电机号 $channel 超出范围" }
        return frame(CMD_POLL)
    }

    /** 启动帧 RUN（`[地址][0x05][电机索引(1B)][CRC]`），电机索引只能编码 0–99。 */
    override fun buildStartFrame(channel: Int): ByteArray {
        // The profile maps the channel to a motor index, and the index must fit the single data
        // byte that the board accepts as 0–99.
        val index = registerAddress(channel)
        require(index in 0..99) { "电机索引 $index 超出可编码范围 00–99" }
        return frame(CMD_RUN, index.toByte())
    }

    /** 收尾帧 `[地址][0x06][CRC]`。 */
    override fun buildAckFrame(channel: Int): ByteArray = frame(CMD_ACK)

    /**
     * The text is fixed because the POLL frame does not depend on the channel.
     */
    override fun describeQuery(channel: Int): String = "POLL 查询驱动板状态"

    /**
     * 从回包里按「主机地址 0x00 + 功能码」摘出 CRC 校验通过的应答：
     * `0x03` 为 13 字节的状态帧，`0x06` 为 4 字节的"无待取结果"帧。
     */
    override fun findReadResponse(buffer: ByteArray): ReadStatusResponse? {
        var i = 0
        // Four bytes are the shortest frame (address, command, 2-byte CRC), so no offset closer to
        // the end can start a reply.
        while (i + 4 <= buffer.size) {
            val address = buffer[i].toInt() and 0xFF
            val command = buffer[i + 1].toInt() and 0xFF
            if (address == HOST_ADDRESS) {
                if (command == CMD_POLL) {
                    // A poll frame cut off at the end returns null at once, without trying any
                    // later offset.
                    if (i + POLL_FRAME_LENGTH > buffer.size) return null
                    val candidate = buffer.copyOfRange(i, i + POLL_FRAME_LENGTH)
                    // When the CRC fails, the loop moves on one byte and tries the next offset.
                    if (checksum.isValid(candidate)) return parsePollFrame(candidate)
                } else if (command == CMD_ACK) {
                    // The loop condition already guarantees four bytes from i.
                    val candidate = buffer.copyOfRange(i, i + 4)
                    if (checksum.isValid(candidate)) {
                        // Raw status -1 and ackOnly=true mark the no-pending-result reply, which has
                        // no state byte.
                        return ReadStatusResponse(-1, null, candidate, "驱动板无待取结果", ackOnly = true)
                    }
                }
            }
            i++
        }
        return null
    }

    /** 解析 POLL 状态帧：状态、电机索引、运行结果、最大/平均电流与运行时间（后三者为大端 16 位）。 */
    private fun parsePollFrame(frame: ByteArray): ReadStatusResponse {
        // Layout: 0 address, 1 command, 2 state, 3 motor index, 4 result, 5–10 three big-endian
        // words, 11–12 CRC.
        val state = frame[2].toInt() and 0xFF
        val index = frame[3].toInt() and 0xFF
        val result = frame[4].toInt() and 0xFF
        val maxCurrent = be16(frame, 5)
        val avgCurrent = be16(frame, 7)
        val runTime = be16(frame, 9)
        // The fifth argument is true only in state 2 (finished), and the sixth is true for any
        // nonzero result code.
        return ReadStatusResponse(
            state,
            profile.statusOf(state),
            frame,
            buildDetail(state, index, result, maxCurrent, avgCurrent, runTime),
            state == STATE_FINISHED,
            result != RUN_OK
        )
    }

    private fun buildDetail(state: Int, index: Int, result: Int, maxCurrent: Int, avgCurrent: Int, runTime: Int): String {
        // An idle board with no fault and all counters at zero gets an empty detail instead of a
        // line full of zeros.
        if (state == STATE_IDLE && result == RUN_OK && maxCurrent == 0 && avgCurrent == 0 && runTime == 0) {
            return ""
        }
        val parts = ArrayList<String>(5)
        // The index is zero-based, so index 4 is shown as channel 5.
        parts.add("索引 $index（${profile.channelTerm} ${index + 1}）")
        parts.add(if (result == RUN_OK) "无故障" else "故障：${faultText(result)}")
        if (maxCurrent != 0) parts.add("最大 ${maxCurrent}mA")
        if (avgCurrent != 0) parts.add("平均 ${avgCurrent}mA")
        if (runTime != 0) parts.add("运行 ${runTime}ms")
        return parts.joinToString(" · ")
    }

    /** 从回包里找启动应答 `[0x00][0x05][结果码][CRC]`，结果码 0 表示受理。 */
    override fun parseStartReply(buffer: ByteArray, request: ByteArray): StartReply? {
        var i = 0
        // A start reply is the address, 0x05, the result code and a 2-byte CRC.
        while (i + START_REPLY_LENGTH <= buffer.size) {
            val address = buffer[i].toInt() and 0xFF
            val command = buffer[i + 1].toInt() and 0xFF
            if (address == HOST_ADDRESS && command == CMD_RUN) {
                val candidate = buffer.copyOfRange(i, i + START_REPLY_LENGTH)
                if (checksum.isValid(candidate)) {
                    val code = candidate[2].toInt() and 0xFF
                    val message = when (code) {
                        0 -> "驱动板已受理启动"
                        1 -> "无效的电机索引号"
                        2 -> "当前有另一个电机正在运行"
                        3 -> "上一台电机的运转结果还未取走"
                        else -> "启动失败（Y1=$code）"
                    }
                    // Only result code 0 counts as accepted. Codes 1–3 and unknown codes keep
                    // their message but set ok to false.
                    return StartReply(code == RUN_OK, message, candidate)
                }
            }
            i++
        }
        return null
    }

    override fun findWriteEcho(buffer: ByteArray, request: ByteArray): WriteEchoResult {
        val reply = parseStartReply(buffer, request)
            ?: return WriteEchoResult(matched = false, frame = null, note = "未收到启动应答")
        // With no valid start reply in the buffer, the result is unmatched and has no frame.
        return WriteEchoResult(matched = reply.ok, frame = reply.frame, note = reply.message)
    }

    override fun describeStatus(rawValue: Int): String = profile.describeStatus(rawValue)

    override fun registerAddress(channel: Int): Int = profile.registerAddress(channel)

    /** 组 [addr, cmd, *data] + CRC 帧。 */
    private fun frame(command: Int, vararg data: Byte): ByteArray {
        // The buffer holds the address, the command and the data, and the checksum is appended
        // after them. A start frame is therefore 3 bytes plus 2 CRC bytes, 5 in all.
        val buf = ByteArray(2 + data.size)
        buf[0] = profile.slaveId.toByte()
        buf[1] = command.toByte()
        data.copyInto(buf, 2)
        return checksum.append(buf)
    }

    /**
     * Infix calls bind left to right, so this is (byte and 0xFF) shl 8. For example 0x01 0xF4
     * gives 500.
     */
    private fun be16(frame: ByteArray, offset: Int): Int =
        (frame[offset].toInt() and 0xFF shl 8) or (frame[offset + 1].toInt() and 0xFF)

    companion object {
        const val CMD_ACK = 0x06
        const val CMD_ID = 0x01
        const val CMD_POLL = 0x03
        const val CMD_RUN = 0x05
        /** 驱动板回包的起始地址字节。 */
        const val HOST_ADDRESS = 0
        /** POLL 状态帧长度 = 13 字节。 */
        private const val POLL_FRAME_LENGTH = 13
        // Zero means success both as the start reply code and as the poll result code.
        private const val RUN_OK = 0
        /** 启动应答帧长度 = 5 字节。 */
        private const val START_REPLY_LENGTH = 5
        // Values of the POLL state byte, where only STATE_FINISHED marks a completed run.
        const val STATE_FINISHED = 2
        const val STATE_IDLE = 0
        const val STATE_RUNNING = 1

        /** 运行结果码的故障文字。 */
        fun faultText(code: Int): String =
            when (code) {
                // Maps the poll result byte to fault text, and codes above 3 keep their number in
                // the text.
                0 -> "无故障"
                1 -> "过流"
                2 -> "断线"
                3 -> "未检测到停止信号"
                else -> "未知故障($code)"
            }
    }
}
