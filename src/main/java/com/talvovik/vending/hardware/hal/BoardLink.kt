/*
 * Wraps one driver board on a shared bus. Each operation builds a frame with the board's protocol
 * and runs it through BusManager.exchange with a completion predicate. It then parses the
 * collected bytes again and records the outcome in health. A parsed read reply sets health ONLINE
 * and clears the failure count. A failed read adds to the count and turns OFFLINE at
 * FAILURE_THRESHOLD, while a failed verify goes OFFLINE at once. startChannel sends nothing unless
 * the bus is open and health.canDispense holds, so a successful verify or read normally comes
 * first.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.protocol.BoardProfile
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.BoardProtocol
import com.talvovik.vending.hardware.protocol.Hex
import com.talvovik.vending.hardware.protocol.StartReplyMode

/**
 * 与单块驱动板通信的句柄。所有串口操作经由所在总线的 [BusManager] 串行化 ——
 * 同一时刻总线上只允许一次事务。
 *
 * 错误模型：探测/查询失败以 [ProbeOutcome]/[ChannelState] 返回并记入 [BoardHealth]；
 * 出货指令以 [StartOutcome] 返回并说明原因。查询连续失败达 [FAILURE_THRESHOLD] 回
 * [BoardHealthState.OFFLINE]。
 */
class BoardLink(
    val entry: BoardEntry,
    val model: BoardModel,
    private val bus: BusManager,
) {
    /**
     * The model's profile is copied with this entry's slaveId, so every frame addresses this
     * board's station rather than the model default.
     */
    val protocol: BoardProtocol =
        BoardProfiles.protocolFor(model.profile.copy(slaveId = entry.slaveId))

    /**
     * Read through protocol, so timeouts come from the same profile that builds the frames.
     */
    private val profile: BoardProfile get() = protocol.profile

    @Volatile
    var health: BoardHealth = BoardHealth(
        boardId = entry.boardId,
        model = model,
        slaveId = entry.slaveId,
        busKey = entry.busKey,
        state = BoardHealthState.UNVERIFIED,
    )
        private set

    val canDispense: Boolean get() = health.canDispense

    /** 探测本板是否在线（用货道 1 发一次只读查询）。 */
    fun verify(): ProbeOutcome {
        // A frame that cannot be built is reported as BAD_FRAME with empty hex, before the port is
        // even checked.
        val frame = try {
            protocol.buildReadFrame(1)
        } catch (t: Throwable) {
            return fail(ProbeFailure.BAD_FRAME, t.message ?: "无法生成只读查询帧", "")
        }
        if (!bus.isOpen) return fail(ProbeFailure.PORT_ERROR, "串口 ${entry.busKey} 未打开，无法探测", "")

        // Reading stops as soon as a read reply can be found anywhere in the accumulated bytes.
        val result = bus.exchange(frame, profile.responseTimeoutMs) {
            protocol.findReadResponse(it) != null
        }
        val hex = Hex.format(result.bytes)
        // Parsed again because exchange returns only bytes, not the parse result.
        val parsed = protocol.findReadResponse(result.bytes)
        if (parsed != null) {
            health = health.copy(
                state = BoardHealthState.ONLINE,
                consecutiveFailures = 0,
                lastError = null,
                lastRawHex = hex,
            )
            return ProbeOutcome(true, message = "在线：${parsed.statusText}", rawHex = hex, elapsedMs = result.elapsedMs)
        }
        // Example: no bytes and the port closed during the exchange gives PORT_ERROR; no bytes
        // with the port still open means a timeout, NO_RESPONSE; any bytes that fail to parse give
        // BAD_FRAME.
        val reason = when {
            result.error == null -> ProbeFailure.BAD_FRAME
            result.bytes.isEmpty() && !bus.isOpen -> ProbeFailure.PORT_ERROR
            result.bytes.isEmpty() -> ProbeFailure.NO_RESPONSE
            else -> ProbeFailure.BAD_FRAME
        }
        val message = when (reason) {
            ProbeFailure.NO_RESPONSE ->
                "无应答：${entry.busKey} 站号 ${entry.slaveId} 在 ${profile.responseTimeoutMs}ms 内没有回帧"
            ProbeFailure.BAD_FRAME ->
                "应答与配置不符：收到 ${result.bytes.size} 字节但不符合 ${model.displayName} 站号 ${entry.slaveId} 的帧结构（请核对板型/站号/拨码）"
            // Prefers the exchange's own error text.
            ProbeFailure.PORT_ERROR ->
                result.error ?: "串口 ${entry.busKey} 打开失败"
        }
        // A failed probe forces OFFLINE immediately, unlike readChannel's threshold.
        return fail(reason, message, hex, result.elapsedMs)
    }

    /** 读取本板某一本地货道的当前状态。超时/坏帧返回 ok=false 并累计失败。 */
    fun readChannel(localChannel: Int, timeoutMs: Long = profile.responseTimeoutMs): ChannelState {
        // An invalid channel number returns ok=false without using the bus or touching health.
        val frame = try {
            protocol.buildReadFrame(localChannel)
        } catch (t: Throwable) {
            return ChannelState(
                boardId = entry.boardId,
                localChannel = localChannel,
                ok = false,
                statusText = "货道号非法",
                error = t.message,
            )
        }
        val result = bus.exchange(frame, timeoutMs) { protocol.findReadResponse(it) != null }
        val parsed = protocol.findReadResponse(result.bytes)
        if (parsed != null) {
            health = health.copy(
                state = BoardHealthState.ONLINE,
                consecutiveFailures = 0,
                lastError = null,
                lastRawHex = Hex.format(result.bytes),
            )
            return ChannelState(
                boardId = entry.boardId,
                localChannel = localChannel,
                ok = true,
                statusText = parsed.statusText,
                rawValue = parsed.rawValue.takeIf { it >= 0 },
                fault = parsed.fault,
                terminal = parsed.terminal,
                elapsedMs = result.elapsedMs,
            )
        }
        // Example: the count is at 4, one more failure makes 5, which equals FAILURE_THRESHOLD, so
        // the state becomes OFFLINE. At 2 the count becomes 3 and the previous state, even
        // UNVERIFIED, is kept.
        val failures = health.consecutiveFailures + 1
        // Used when the exchange ended without an error text of its own.
        val error = result.error ?: "应答不完整"
        health = health.copy(
            state = if (failures >= FAILURE_THRESHOLD) BoardHealthState.OFFLINE else health.state,
            consecutiveFailures = failures,
            lastError = error,
            lastRawHex = Hex.format(result.bytes),
        )
        return ChannelState(
            boardId = entry.boardId,
            localChannel = localChannel,
            ok = false,
            statusText = if (failures >= FAILURE_THRESHOLD) "板离线" else "查询失败",
            elapsedMs = result.elapsedMs,
            error = error,
        )
    }

    /**
     * 向指定本地货道发出启动指令：发启动帧，等待回显或执行应答。
     * 有执行应答时以其结果为准；否则有回显即成功；ECHO 模式下无回显也视为已发送，交由状态轮询判定。
     */
    fun startChannel(localChannel: Int, timeoutMs: Long = profile.responseTimeoutMs): StartOutcome {
        if (!bus.isOpen) return StartOutcome(false, "串口 ${entry.busKey} 未打开")
        // The port check comes first, so a closed port is reported even for a board that is
        // allowed to dispense.
        if (!canDispense) {
            return StartOutcome(false, health.lastError ?: "板未校验通过，禁止出货")
        }
        val frame = try { protocol.buildStartFrame(localChannel) } catch (t: Throwable) {
            return StartOutcome(false, t.message ?: "无法生成启动帧")
        }
        // 收到回显或可解析的执行应答即视为收完。
        val result = bus.exchange(frame, timeoutMs) { bytes ->
            protocol.findWriteEcho(bytes, frame).matched || protocol.parseStartReply(bytes, frame) != null
        }
        val hex = Hex.format(result.bytes)
        // An execution reply overrides any echo, and its ok flag decides success even when an echo
        // was also received.
        val reply = protocol.parseStartReply(result.bytes, frame)
        if (reply != null) return StartOutcome(reply.ok, reply.message, hex)
        val echo = protocol.findWriteEcho(result.bytes, frame)
        return when {
            echo.matched -> StartOutcome(true, "启动指令已回显", hex)
            // In ECHO mode silence still counts as sent; the real result is left to later
            // readChannel polling.
            protocol.startReplyMode == StartReplyMode.ECHO ->
                StartOutcome(true, "启动指令已发送（无回显，转状态轮询）", hex)
            else -> StartOutcome(false, result.error ?: echo.note, hex)
        }
    }

    /** 出货结束后向该板发送应答帧（协议无应答帧时不发）；不关心回帧内容。 */
    fun finishChannel(localChannel: Int, timeoutMs: Long = profile.responseTimeoutMs) {
        // A protocol with no ack frame returns null here, and nothing is sent.
        val ack = protocol.buildAckFrame(localChannel) ?: return
        if (!bus.isOpen) return
        // The predicate accepts the first non-empty chunk, so this returns after any reply or
        // after the full timeout if none arrives.
        bus.exchange(ack, timeoutMs) { true }
    }

    /**
     * A new RegisterAccess that gets this link's bus and protocol.
     */
    fun registers(): RegisterAccess = RegisterAccess(bus, protocol)

    /**
     * Each probe failure adds to consecutiveFailures and sets OFFLINE whatever the count.
     */
    private fun fail(reason: ProbeFailure, message: String, rawHex: String, elapsedMs: Long = 0): ProbeOutcome {
        health = health.copy(
            state = BoardHealthState.OFFLINE,
            consecutiveFailures = health.consecutiveFailures + 1,
            lastError = message,
            lastRawHex = rawHex,
        )
        return ProbeOutcome(false, reason, message, rawHex, elapsedMs)
    }

    companion object {
        /**
         * The number of consecutive failed reads after which readChannel marks the board OFFLINE.
         */
        const val FAILURE_THRESHOLD = 5
    }
}
