/*
 * Defines the contract a board protocol implements. The required members build status-read and
 * start frames, map channels to register addresses, scan incoming byte buffers for responses, and
 * describe statuses. The optional members default to null, or to ECHO for the start reply mode, so
 * a caller can detect an unsupported feature from a null result. Implementations expose their
 * BoardProfile and FrameChecksum, and the default text of describeQuery uses profile.channelTerm.
 */
package com.talvovik.vending.hardware.protocol

private const val FUNC_READ_HOLDING_REGISTERS = 3
private const val FUNC_WRITE_SINGLE_REGISTER = 6

/**
 * 板卡协议抽象。具体步骤/状态码/帧格式由 [BoardProfile] 描述。
 */
interface BoardProtocol {
    val profile: BoardProfile
    /**
     * Supplies the algorithm for appending and checking frame trailers.
     */
    val checksum: FrameChecksum

    /** 启动写的应答形态，默认回显。 */
    val startReplyMode: StartReplyMode
        get() = StartReplyMode.ECHO

    /** 确认帧；不支持返回 null。 */
    fun buildAckFrame(channel: Int): ByteArray? = null

    /** 解析启动写的应答；不支持返回 null。 */
    fun parseStartReply(buffer: ByteArray, request: ByteArray): StartReply? = null

    /** 查询类帧（状态轮询用）。 */
    fun buildReadFrame(channel: Int): ByteArray

    /** 预览用「查询状态」描述。 */
    fun describeQuery(channel: Int): String = "查询${profile.channelTerm} $channel 状态"

    /** 写入类帧（启动用）。 */
    fun buildStartFrame(channel: Int): ByteArray

    /** 多寄存器写帧。不支持返回 null。 */
    fun buildRegisterWriteMultipleFrame(address: Int, values: IntArray): ByteArray? = null

    /** 寄存器读帧。不支持返回 null。 */
    fun buildRegisterReadFrame(address: Int, count: Int = 1): ByteArray? = null

    /** 寄存器写帧（单寄存器）。不支持返回 null。 */
    fun buildRegisterWriteFrame(address: Int, value: Int): ByteArray? = null

    /** 货道号 → 寄存器地址。 */
    fun registerAddress(channel: Int): Int

    /** 流中提取一个状态响应帧；没有则 null。 */
    fun findReadResponse(buffer: ByteArray): ReadStatusResponse?

    /** 流中是否出现本次下发的指令回显。 */
    fun findWriteEcho(buffer: ByteArray, request: ByteArray): WriteEchoResult

    /** 状态值的显示文案。 */
    fun describeStatus(rawValue: Int): String
}
