/*
 * Runs all serial-port work for one driver-board connection on a single background handler thread,
 * and hands every result to the main thread as SessionEvent values. Public methods only post tasks
 * onto that thread, so opening, reads, the start sequence, station change, scanning and heartbeat
 * ticks never overlap. The suspend counter pauses the heartbeat while a manual operation holds the
 * bus. Bumping a generation counter makes delayed callbacks that are already queued return without
 * effect. Each read writes one frame, then collects chunks until the protocol recognises a reply
 * or the deadline passes, and an IOException closes the connection.
 */
package com.talvovik.vending.hardware.serial

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.talvovik.vending.hardware.hal.BoardConfigStationWriter
import com.talvovik.vending.hardware.hal.BusManager
import com.talvovik.vending.hardware.hal.ExchangeResult
import com.talvovik.vending.hardware.hal.MachineActivity
import com.talvovik.vending.hardware.hal.StationChangeResult
import com.talvovik.vending.hardware.hal.StationChangeService
import com.talvovik.vending.hardware.hal.StationPort
import com.talvovik.vending.hardware.hal.StationScanService
import com.talvovik.vending.hardware.protocol.BoardProfile
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.BoardProtocol
import com.talvovik.vending.hardware.protocol.ReadStatusResponse
import com.talvovik.vending.hardware.protocol.StartReplyMode
import com.talvovik.vending.hardware.protocol.hrc.HrcDeviceRegistry
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 驱动板连接会话——串口生命周期、读通、启动、改站、扫描、心跳全部收敛于此。
 *
 *  1. **IO 单线程串行**（[io]）：串口所有访问天然串行，心跳不会与启动并发踩踏；
 *  2. **回调到主线程**（[onEvent]）：UI 只收事件、不碰串口；
 *  3. **限时攒帧回环**：协议自己判定"帧是否完整"，杜绝粘包/拆包。
 *
 * 协议怎么收发由 [BoardProtocol] 定义，本类只管搬字节与节奏。
 *
 * 心跳与手动操作用 [suspendDepth] 计数暂停。
 */
class BoardSession(context: Context, private val onEvent: (SessionEvent) -> Unit) {

    /**
     * The application context is used both to create the transport and to build the station config
     * writer.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The thread starts on construction and is quit only by shutdown.
     */
    private val ioThread = HandlerThread("hrc-modbus-io").apply { start() }
    /**
     * Every mutable field below is read and written only inside tasks run by this handler, so
     * their state changes follow the posting order.
     */
    private val io = Handler(ioThread.looper)

    /** 当前串口与其所属协议；close 后置 null，供后台回调做归属校验。 */
    private var transport: SerialTransport? = null
    /**
     * The protocol carries the profile, including the current slave id; a station switch replaces
     * it with a new instance built from a copied profile.
     */
    private var protocol: BoardProtocol? = null

    private var heartbeatEnabled = true   // 操作页由 setHeartbeatEnabled 运行时刷新

    // 做货/扫描进行中标志——改站时据此报告机器活动。
    private var sequenceActive = false
    private var stationScanning = false

    // 心跳状态
    private var heartbeatChannel = 1
    private var heartbeatState = HeartbeatState.STOPPED
    /**
     * Each tick carries the generation it was scheduled with. For example, a tick queued at
     * generation 4 finds 5 after a pause bumps the counter, and it returns without sending.
     */
    private var heartbeatGeneration = 0   // 每次状态变更 +1，让旧延时回调自作废

    /**
     * 打开串口（异步完成，结果经事件回主线程）。
     * 已有连接会先关闭再重连。
     */
    fun open(target: SerialTarget, profile: BoardProfile, baud: Int) {
        // notify = false keeps a reconnect from emitting Disconnected, but closeInternal still
        // publishes a STOPPED heartbeat.
        io.post {
            closeInternal("重新连接", notify = false)
            try {
                // The transport and protocol fields are assigned only after open(baud) returns, so
                // a failed open leaves the session disconnected.
                val opened = SerialTransports.create(appContext, target)
                opened.open(baud)
                transport = opened
                protocol = BoardProfiles.protocolFor(profile)
                emit(SessionEvent.Connected(target.label, baud, now()))
                // When the heartbeat is disabled, the published state is the STOPPED state that
                // closeInternal just set.
                if (heartbeatEnabled) startHeartbeatLocked() else publishHeartbeat()
            } catch (e: Throwable) {
                // Clearing both fields makes later calls report the port as not open.
                transport = null
                protocol = null
                // A null or blank exception message falls back to the exception's simple class
                // name.
                emit(SessionEvent.ConnectFailed(e.message?.takeIf { it.isNotBlank() }
                    ?: e.javaClass.simpleName, now()))
                publishHeartbeat()
            }
        }
    }

    /** 关闭串口并取消心跳与进行中的做货。 */
    fun close(reason: String) {
        // A Disconnected event follows only if a transport was actually open.
        io.post { closeInternal(reason, notify = true) }
    }

    /** 手动测通：单发一次读通，**独占总线**（读通与启动尽量不同时跑）。 */
    fun testConnection(channel: Int) {
        // The begin/end pair pauses the heartbeat for the duration of the read. Because endManual
        // sits in finally, the heartbeat resumes or stops even if the read throws.
        io.post {
            beginManual()
            try {
                performRead(channel)
            } finally {
                endManual()
            }
        }
    }

    /** 手动单次查询——与测通同实现、同语义（读通与启动都暂停心跳，尽量不并行）。 */
    fun readOnce(channel: Int) = testConnection(channel)

    // 启动串行状态：sequenceGeneration 随每次启动/关闭递增，旧轮询回调据此自作废（与心跳用的 heartbeatGeneration 同套路）。
    private var sequenceGeneration = 0

    /** 开始出货（异步）：发启动 → 轮询到结束态 → 结束时按协议补 ACK → 经事件回报。会独占总线。 */
    fun startChannel(channel: Int) {
        io.post {
            val proto = protocol
            // This path returns before beginManual, so the suspend counter is untouched.
            if (proto == null || transport == null) {
                emit(SessionEvent.StartFinished(false, "串口未打开，请先连接", null, now()))
                return@post
            }
            // Every exit of runStartSequence for this generation reaches finishStartSequence,
            // which releases this hold. A start that supersedes a running one takes over its hold.
            if (!sequenceActive) beginManual()
            // A poll still queued from an earlier start now sees a mismatched generation. Because
            // sequenceActive stays true, that poll returns silently.
            val gen = ++sequenceGeneration
            sequenceActive = true
            // elapsedRealtime is monotonic, so startTimeoutMs is measured from here regardless of
            // wall-clock changes.
            val sequenceStart = SystemClock.elapsedRealtime()
            // Attempt 0 sends the start command; each later attempt is a status query.
            runStartSequence(gen, proto, channel, sequenceStart, attempt = 0)
        }
    }

    /**
     * 工作站号已在 UI 侧切换——协议建帧地址同步跟到"当前站"。
     *
     * [testConnection]/[readOnce] 与启动出货都向用户当前选中的站号发命令；站号不在 profile 地址范围内时忽略。
     */
    fun setCurrentSlaveId(slaveId: Int) {
        // The id is ignored when no port is open, when it equals the current id, or when it falls
        // outside the profile's address range. For example, with a range of 1..16, an id of 20
        // changes nothing.
        io.post {
            val proto = protocol ?: return@post
            if (slaveId == proto.profile.slaveId) return@post
            val addressRange = proto.profile.addressRange
            if (slaveId !in addressRange) return@post
            protocol = BoardProfiles.protocolFor(proto.profile.copy(slaveId = slaveId))
        }
    }

    /** 改站（异步）：经 [StationChangeService] 改站，成功后协议切到新站。结果经 [SessionEvent.StationChangeFinished] 回报。会独占总线。 */
    fun changeStation(targetStation: Int) {
        // The whole change runs in this one task, so no heartbeat tick or poll can interleave with
        // its exchanges.
        io.post { performStationChange(targetStation) }
    }

    /** 站号扫描（异步探针，独占总线）。结果经 [SessionEvent.StationScanFinished] 回报。 */
    fun scanStations() {
        // The scan runs in this one task, so its probes are not interleaved with heartbeat ticks
        // or start polls.
        io.post { performStationScan() }
    }

    /** 运行时开关心跳。只控心跳，不关串口。 */
    fun setHeartbeatEnabled(enabled: Boolean) {
        io.post {
            heartbeatEnabled = enabled
            heartbeatGeneration++   // 作废已排队的心跳回调
            if (enabled && transport != null && suspendDepth == 0) {
                startHeartbeatLocked()     // 已连接且无人工操作占位：立刻起
            } else if (enabled && suspendDepth > 0) {
                // 人工操作进行中：不抢占总线，展示为“暂停”，末次 endManual 时再真正起
                heartbeatState = HeartbeatState.PAUSED
                // The state becomes RUNNING only when the last holder calls endManual.
                publishHeartbeat()
            } else {
                // This branch also covers enabled with no port open; open starts the heartbeat
                // later if it is still enabled then.
                heartbeatState = HeartbeatState.STOPPED
                publishHeartbeat()
            }
        }
    }

    /** 改心跳间隔（下一轮生效，毫秒钳制到 50~2000）。 */
    fun setHeartbeatInterval(intervalMs: Long) {
        // For example, 10 becomes 50 and 5000 becomes 2000. A tick that is already queued keeps
        // its old delay.
        io.post { heartbeatIntervalMs = intervalMs.coerceIn(50L, 2000L) }
    }

    /** 改心跳轮询通道（默认 1）。 */
    fun setHeartbeatChannel(channel: Int) {
        // The channel is not validated. If it is invalid, buildReadFrame throws in executeRead,
        // and each tick counts as a timeout.
        io.post { heartbeatChannel = channel }
    }

    /** 销毁会话：关串口 + 退出 IO 线程。 */
    fun shutdown() {
        // quitSafely runs after closeInternal in the same task, so the closing events are already
        // posted to the main looper.
        io.post {
            closeInternal("界面关闭", notify = true)
            ioThread.quitSafely()
        }
    }

    // ───────── IO 线程内部逻辑 ─────────

    private fun closeInternal(reason: String, notify: Boolean) {
        val wasConnected = transport != null
        // Bumping the generation stops any queued heartbeat tick.
        heartbeatGeneration++
        sequenceGeneration++      // 作废做货轮询回调
        heartbeatState = HeartbeatState.STOPPED
        suspendDepth = 0   // 关串口时清空暂停计数，避免占位泄漏
        sequenceActive = false   // 进行中的做货随之结束；其作废的轮询回调据此补发结束事件
        // The fields are cleared before close, so the session counts as disconnected even if close
        // throws.
        val doomed = transport
        transport = null
        protocol = null
        try {
            doomed?.close()
        } catch (_: Throwable) {
            // 关闭异常不抬出——会话终点的尽力而为清理
        }
        if (wasConnected && notify) emit(SessionEvent.Disconnected(reason, now()))
        // This runs whether or not a port was open, so listeners always see the STOPPED state.
        publishHeartbeat()
    }

    // 心跳发起间隔（毫秒），由 [setHeartbeatInterval] 配置；每轮扣除实测耗时后再排下一轮。
    private var heartbeatIntervalMs = 200L

    /**
     * Bumping first drops any tick left from an earlier run, so only one tick chain exists at a
     * time. The first tick is then queued with no delay.
     */
    private fun startHeartbeatLocked() {
        heartbeatGeneration++
        heartbeatState = HeartbeatState.RUNNING
        publishHeartbeat()
        scheduleHeartbeatTick(heartbeatGeneration, delayMs = 0L)
    }

    private fun scheduleHeartbeatTick(generation: Int, delayMs: Long) {
        io.postDelayed({ heartbeatTick(generation) }, delayMs)
    }

    // 心跳累计统计（成功/超时次数、总轮次供成功率）。
    private var heartbeatStats = HeartbeatStats()
    /**
     * Once set, the anomaly flag stays set through further failures and is cleared only by a
     * successful tick.
     */
    private var heartbeatAnomaly = false

    private fun heartbeatTick(generation: Int) {
        // A stale generation or a non-RUNNING state ends this tick chain.
        if (generation != heartbeatGeneration || heartbeatState != HeartbeatState.RUNNING) return
        val proto = protocol
        if (proto == null || transport == null) {
            heartbeatState = HeartbeatState.STOPPED
            publishHeartbeat()
            return
        }
        val tickStart = SystemClock.elapsedRealtime()
        // An IOException inside the read calls closeInternal, which bumps the generation, so the
        // check before rescheduling ends the chain.
        val result = executeRead(proto, heartbeatChannel, heartbeatStart = true)
        val tickMs = SystemClock.elapsedRealtime() - tickStart

        val res = result.response
        // 累计统计
        val consTimeout = if (result.ok) 0 else heartbeatStats.consecutiveFailures + 1
        heartbeatStats = heartbeatStats.copy(
            sent = heartbeatStats.sent + 1,
            succeeded = heartbeatStats.succeeded + if (result.ok) 1 else 0,
            timedOut = heartbeatStats.timedOut + if (result.ok) 0 else 1,
            consecutiveFailures = consTimeout,
            lastElapsedMs = result.elapsedMs,
            lastRaw = res?.takeUnless { it.ackOnly }?.rawValue,
            lastStatusText = res?.statusText ?: "无应答",
            lastChannel = heartbeatChannel,
        )
        // The anomaly flag only changes once the streak reaches the threshold or a tick succeeds.
        if (result.ok) heartbeatAnomaly = false else if (consTimeout >= HEARTBEAT_FAIL_THRESHOLD) heartbeatAnomaly = true

        // The failure detail travels with the event only for failed ticks.
        publishHeartbeat(if (result.ok) null else result.detail)

        if (generation == heartbeatGeneration && heartbeatState == HeartbeatState.RUNNING) {
            // Subtracting the tick's own duration keeps the start-to-start spacing near the
            // interval. For example, 200 − 150 gives 50 ms; a 260 ms tick hits the 10 ms floor.
            scheduleHeartbeatTick(generation, (heartbeatIntervalMs - tickMs).coerceAtLeast(10L))
        }
    }

    /**
     * 计数式换手：手动占位 +1（首个触发暂停）/ 占位 -1（归零恢复）。
     *
     * 读通、启动、改站与扫描都会占位——它们都独占总线，叠加时计数保证"最后一个结束才恢复心跳"。
     */
    private var suspendDepth = 0

    /**
     * Only the first hold pauses the heartbeat, and only if it is RUNNING; nested holds just add
     * to the count.
     */
    private fun beginManual() {
        suspendDepth++
        if (suspendDepth == 1 && heartbeatState == HeartbeatState.RUNNING) {
            // Bumping the generation cancels the tick that is already queued.
            heartbeatGeneration++
            heartbeatState = HeartbeatState.PAUSED
            publishHeartbeat()
        }
    }

    private fun endManual() {
        // The count never drops below zero, so an extra endManual after closeInternal has reset
        // the count to zero changes nothing.
        if (suspendDepth > 0) suspendDepth--
        if (suspendDepth > 0) return   // 仍有占位在做，心跳继续暂停
        // 占位全清：回到“启用心跳就恢复、否则停止”
        if (transport != null && heartbeatEnabled) startHeartbeatLocked()
        else {
            // With no port open or the heartbeat disabled, the state settles on STOPPED rather
            // than staying PAUSED.
            heartbeatGeneration++
            heartbeatState = HeartbeatState.STOPPED
            publishHeartbeat()
        }
    }

    /**
     * Every heartbeat event carries the current state, the cumulative stats and the anomaly flag.
     */
    private fun publishHeartbeat(failureDetail: String? = null) {
        emit(
            SessionEvent.Heartbeat(
                state = heartbeatState,
                stats = heartbeatStats,
                anomaly = heartbeatAnomaly,
                failureDetail = failureDetail,
                timestamp = now(),
            )
        )
    }

    /**
     * 执行一次读通并经事件上报（供手动测通/单次查询）。
     * 心跳不走这条：它直接用 [executeRead] 并自己排下一轮。
     */
    private fun performRead(channel: Int) {
        val proto = protocol
        if (proto == null || transport == null) {
            // Elapsed time is reported as 0 because nothing was sent.
            emit(SessionEvent.ReadFinished(channel, false, null, 0, "串口未打开，请先连接", now()))
            return
        }
        // heartbeatStart = false leaves the traffic labels without the HEARTBEAT prefix.
        val result = executeRead(proto, channel, heartbeatStart = false)
        emit(
            SessionEvent.ReadFinished(
                channel = channel,
                ok = result.ok,
                response = result.response,
                elapsedMs = result.elapsedMs,
                detail = result.detail,
                timestamp = now()
            )
        )
    }

    /** 一次读通的结果快照——轮次统计用，事件发射由上层按用途（手动 vs 心跳）决定。 */
    private class ReadResult(
        val ok: Boolean,
        val response: ReadStatusResponse?,
        val elapsedMs: Long,
        val detail: String,
    )

    /**
     * 读通原语：建帧 → 写出 → 限时攒帧回环，校验应答后返回快照（**不发事件**）。
     *
     * 接收缓冲超 [MAX_ACCUMULATED] 仍无合法应答即丢弃重收。多尝试只靠调用方轮询。
     */
    private fun executeRead(proto: BoardProtocol, channel: Int, heartbeatStart: Boolean): ReadResult {
        /**
         * If the frame cannot be built (for example, the channel is rejected by the protocol), a
         * failure returns with elapsed time 0 and nothing is written.
         */
        val request = try {
            proto.buildReadFrame(channel)
        } catch (e: Throwable) {
            return ReadResult(false, null, 0, e.message ?: "货道号非法")
        }
        /**
         * The description becomes the label of the TX traffic event.
         */
        val desc = proto.describeQuery(channel)
        return executeReadRequest(proto, request, heartbeatStart, desc)
    }

    /**
     * 读通原语的"已建帧"变体：只负责发出 + 限时攒帧回环校验应答。
     * 一次读取无数据或超出 [BoardProfile.responseTimeoutMs] 预算即判超时。
     */
    private fun executeReadRequest(
        proto: BoardProtocol,
        request: ByteArray,
        heartbeatStart: Boolean,
        desc: String,
    ): ReadResult {
        val port = transport ?: return ReadResult(false, null, 0, "串口未打开")
        // The budget starts before the write, so time spent writing counts against the reply
        // window.
        val timeoutMs = proto.profile.responseTimeoutMs
        val prefix = if (heartbeatStart) "HEARTBEAT " else ""
        val tickStart = SystemClock.elapsedRealtime()
        try {
            // Only the write-timeout limit applies to the write itself.
            port.write(request, WRITE_TIMEOUT_MS)
            emit(SessionEvent.Traffic(TrafficDirection.TX, request, "$prefix$desc", now()))

            // The same deadline bounds every read in the loop below.
            val deadline = tickStart + timeoutMs
            val scratch = ByteArray(READ_CHUNK)
            val accumulated = ByteArrayOutputStream(READ_CHUNK)
            while (true) {
                val remaining = deadline - SystemClock.elapsedRealtime()
                // Once the deadline has passed, count is treated as 0, which reports a timeout
                // without another read.
                val count = if (remaining > 0) port.read(scratch, remaining.toInt()) else 0
                // A read that returns no data ends the wait early, even if budget remains.
                if (count <= 0) {
                    return ReadResult(false, null, SystemClock.elapsedRealtime() - tickStart, "超时：${timeoutMs}ms 内未收到合法应答")
                }
                accumulated.write(scratch, 0, count)
                // The chunk is copied because scratch is reused by the next read.
                emit(SessionEvent.Traffic(TrafficDirection.RX, scratch.copyOfRange(0, count), "${prefix}应答", now()))

                // The whole buffer is offered to the protocol after each chunk, so a reply split
                // across several reads is still found.
                val buffered = accumulated.toByteArray()
                val response = proto.findReadResponse(buffered)
                if (response != null) {
                    return ReadResult(true, response, SystemClock.elapsedRealtime() - tickStart, "应答校验通过")
                }
                // 超容量丢弃：非本机应答（别站串扰/串线）不长期占内存，重新盯后续字节
                if (accumulated.size() > MAX_ACCUMULATED) accumulated.reset()
            }
        } catch (e: IOException) {
            // Only IOException is caught here. It closes the session, so the caller sees a null
            // transport afterwards.
            closeInternal("通信中断：${e.message ?: "IO 异常"}", notify = true)
            return ReadResult(false, null, SystemClock.elapsedRealtime() - tickStart, "通信中断：${e.message}")
        }
    }

    /**
     * 改站（IO 线程）：改站编排交给 [StationChangeService]，本方法只做接线——
     * 收发经 [BusManager] 并上报流量，成功后协议切到新站，结果经事件回报。
     */
    private fun performStationChange(targetStation: Int) {
        // The port and protocol are captured once, and the change runs against this snapshot.
        val proto = protocol
        val port = transport
        if (proto == null || port == null) {
            emit(SessionEvent.StationChangeFinished(targetStation, false, null, null, "串口未打开，请先连接", now()))
            return
        }
        // The hold is taken only after the port check, so the early return above needs no
        // endManual.
        beginManual()   // 独占总线：不与心跳/做货交错
        try {
            // The bus wraps the current transport. Each exchange result bytes are reported as
            // traffic only when non-empty.
            val bus = BusManager(busId = 0, transport = port, label = "改站")
            // This wrapper adds TX and RX traffic events around each bus exchange the service
            // performs.
            val stationPort = object : StationPort {
                override fun exchange(request: ByteArray, timeoutMs: Long, isComplete: (ByteArray) -> Boolean): ExchangeResult {
                    emit(SessionEvent.Traffic(TrafficDirection.TX, request, "改站号", now()))
                    val result = bus.exchange(request, timeoutMs, isComplete)
                    if (result.bytes.isNotEmpty()) {
                        emit(SessionEvent.Traffic(TrafficDirection.RX, result.bytes, "改站号应答", now()))
                    }
                    return result
                }
            }
            // The service receives the current slave id, the profile, an activity probe and a
            // writer for the new station into board config.
            val service = StationChangeService(
                port = stationPort,
                profile = proto.profile,
                activity = {
                    when {
                        sequenceActive -> MachineActivity.DISPENSING
                        stationScanning -> MachineActivity.PROBING
                        else -> MachineActivity.IDLE
                    }
                },
                configWriter = BoardConfigStationWriter(appContext, port.label),
            )

            // The change starts from the protocol's current slave id.
            when (val result = service.change(proto.profile.slaveId, targetStation)) {
                is StationChangeResult.Rejected -> {
                    // The finally block still runs endManual on this early return.
                    emit(SessionEvent.StationChangeFinished(targetStation, false, null, null, result.reason, now()))
                    return
                }
                is StationChangeResult.Success -> {
                    // 协议跟到新站：后续读通/启动改发往新站。
                    switchProtocolTo(result.to)
                    // The suffix is empty when there is no config warning.
                    val warning = result.configWarning?.let { "；配置同步失败：$it" }.orEmpty()
                    emit(SessionEvent.StationChangeFinished(
                        targetStation, true, result.readValue, result.to,
                        "已改为 ${result.to} 号站 · 按 ${result.to} 号站读通 03 帧（状态 ${result.readValue}）$warning",
                        now(),
                    ))
                }
                is StationChangeResult.Unconfirmed -> {
                    // The protocol is not switched here, so later commands still go to the old
                    // station.
                    emit(SessionEvent.StationChangeFinished(
                        targetStation, false, null, null,
                        result.message + "；" + result.detail,
                        now(),
                    ))
                }
            }
        } finally {
            endManual()
        }
    }

    /** 扫描站号（IO 线程）：调 [StationScanService] 探测地址范围内的站号，结果经事件回报。 */
    private fun performStationScan() {
        // The early return comes before beginManual, so no hold is taken.
        val proto = protocol
        val port = transport
        if (proto == null || port == null) {
            emit(SessionEvent.StationScanFinished(emptyList(), "串口未打开，请先连接", now()))
            return
        }
        // Scanning raises the same suspend hold as the other manual operations.
        beginManual()   // 扫描独占总线，避免与心跳交错
        stationScanning = true   // 改站时据此报告机器活动
        try {
            val profile = proto.profile
            val bus = BusManager(busId = 0, transport = port, label = "扫描")
            // The bus is passed directly as the port, so probes emit no traffic events.
            val service = StationScanService(
                port = bus,                           // BusManager ≡ StationPort
                profile = profile,
                devices = HrcDeviceRegistry.default(profile.addressRange.toList()),
            )
            // An empty result is reported as a normal completion with a hint message, not as a
            // failure.
            val stations = service.scan()
            val message = if (stations.isEmpty()) {
                "扫描完成：未发现应答的站号（检查供电、接线与波特率）"
            } else {
                "扫描完成：" + stations.joinToString("，") { "站号 ${it.station}(${it.stationHex}) ${it.deviceType}" }
            }
            emit(SessionEvent.StationScanFinished(stations, message, now()))
        } catch (e: Throwable) {
            emit(SessionEvent.StationScanFinished(emptyList(), "扫描失败：${e.message ?: e.javaClass.simpleName}", now()))
        } finally {
            // Both the flag and the hold are released on success and on failure.
            stationScanning = false
            endManual()
        }
    }

    /** 协议切到指定站号；站号未变或不在 profile 地址范围内则不动。 */
    private fun switchProtocolTo(slaveId: Int) {
        // If the new id lies outside the address range, the protocol keeps the old address.
        val proto = protocol ?: return
        if (slaveId == proto.profile.slaveId) return
        val addressRange = proto.profile.addressRange
        if (slaveId !in addressRange) return
        protocol = BoardProfiles.protocolFor(proto.profile.copy(slaveId = slaveId))
    }

    /**
     * 做货轮询一步（IO 线程）。第一步发"启动"指令，之后每步发一次读通查询，轮询到结束态。
     *
     * 用 [sequenceGeneration] 让轮询能被 close 终结；写入异常统一终结本轮并上报。
     */
    private fun runStartSequence(gen: Int, proto: BoardProtocol, channel: Int, sequenceStart: Long, attempt: Int) {
        // If this generation is still current but the port is gone, the sequence winds itself
        // down. On a generation mismatch, sequenceActive is false only if closeInternal reset it,
        // so the end is reported. If sequenceActive is true, a newer start owns the sequence and
        // this poll stays silent.
        if (gen != sequenceGeneration || transport == null) {
            if (gen == sequenceGeneration) finishStartSequence()   // 连接已断：收尾
            // Closed while waiting for this poll: no newer start is running, so report the end.
            else if (!sequenceActive) emit(SessionEvent.StartFinished(false, "串口已关闭，未收到结束状态", null, now()))
            return
        }
        if (attempt == 0) {
            // 第一步：发启动指令
            val started = try {
                // sendStartCommand throws IOException when the port is already null.
                sendStartCommand(proto, channel)
            } catch (e: IOException) {
                // closeInternal resets the suspend count and sequenceActive. finishStartSequence
                // then calls endManual at zero, which publishes STOPPED.
                closeInternal("通信中断：${e.message ?: "IO 异常"}", notify = true)
                emit(SessionEvent.StartFinished(false, "写入命令发送失败：${e.message}", null, now()))
                finishStartSequence()
                return
            }
            emit(SessionEvent.StartProgress(0, 0, null, started.message, now()))
            // A start failure ends the sequence without polling.
            if (!started.ok) {
                // 启动失败：报告前端并结束本轮，不做轮询
                emit(SessionEvent.StartFinished(false, "${proto.profile.channelTerm} $channel 启动失败：${started.message}", null, now()))
                finishStartSequence()
                return
            }
        } else {
            // 后续步：读通查询一次
            val result = executeRead(proto, channel, heartbeatStart = false)
            // Elapsed time is measured from the start request, not from this query.
            val elapsed = SystemClock.elapsedRealtime() - sequenceStart
            val response = result.response
            val text: String
            val terminal: Boolean
            val fault: Boolean
            val rawValue: Int
            val detailLine: String
            if (result.ok && response != null) {
                rawValue = response.rawValue
                detailLine = response.detail.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                // An ack-only reply carries no status value, so the text says polling continues.
                text = if (response.ackOnly) {
                    "第 $attempt 次查询：${response.statusText}，继续等待"
                } else {
                    "第 $attempt 次查询：${response.statusText}（raw=$rawValue）$detailLine"
                }
                terminal = response.terminal
                fault = response.fault
            } else {
                // A failed query is never terminal, so polling goes on until the start timeout.
                rawValue = 0
                text = "第 $attempt 次查询未成功：${result.detail}"
                terminal = false
                fault = false
            }
            // 逐次进度都报
            emit(SessionEvent.StartProgress(attempt, elapsed, response, text, now()))

            if (terminal && response != null) {
                // 结束态：各协议统一经 buildAckFrame 决定补不补包
                sendAckIfNeeded(proto, channel)
                val term = proto.profile.channelTerm
                val statusDetail = response.detail.takeIf { it.isNotBlank() }?.let { "，$it" }.orEmpty()
                // The finished event's first flag is true for a fault too; the fault shows in the
                // text and in the response.
                val finishMsg = if (fault) "$term $channel 故障：${response.statusText}（raw=$rawValue$statusDetail）"
                else "$term $channel 结束：${response.statusText}（raw=$rawValue，查询 ${attempt} 次$statusDetail）"
                emit(SessionEvent.StartFinished(true, finishMsg, response, now()))
                finishStartSequence()
                return
            }
        }
        // 异常兜底：传输期间连接已断 → 不再排队（closeInternal 已清空，否则会定时送一堆无用查询）
        if (transport == null) {
            // This covers an IOException in executeRead, which closed the port during this step.
            emit(SessionEvent.StartFinished(false, "串口已关闭，未收到结束状态", null, now()))
            finishStartSequence()
            return
        }
        // 非结束 → 看全局超时预算（读通耗时算在内）
        if (SystemClock.elapsedRealtime() - sequenceStart >= proto.profile.startTimeoutMs) {
            // Integer division truncates the seconds shown. For example, 2500 ms displays as 2.
            emit(SessionEvent.StartFinished(false, "启动超时：${proto.profile.startTimeoutMs / 1000} 秒内未收到结束状态", null, now()))
            finishStartSequence()
            return
        }
        // The next poll reuses this generation. Other queued tasks, such as a read or a station
        // change, can run between polls.
        io.postDelayed(
            { runStartSequence(gen, proto, channel, sequenceStart, attempt + 1) },
            proto.profile.startPollIntervalMs,
        )
    }

    /**
     * Each sequence releases its hold once here, on every exit that still owns the current
     * generation.
     */
    private fun finishStartSequence() {
        sequenceActive = false
        endManual()
    }

    /** 启动结果：是否成功 + 备注文案（拼入结束事件）。 */
    private class StartOutcome(val ok: Boolean, val message: String)

    /**
     * 发"启动"指令，并按协议的启动应答模式读取驱动板回复。
     *
     * [StartReplyMode.RESULT_CODE] 模式用 [BoardProtocol.parseStartReply] 解析结果码，等待预算为
     * [BoardProfile.responseTimeoutMs]；其余模式只在 [WRITE_ECHO_TIMEOUT_MS] 内校验写命令回显，校验不过也不判失败。
     * 一次读取无数据即停止等待。
     */
    private fun sendStartCommand(proto: BoardProtocol, channel: Int): StartOutcome {
        /**
         * The thrown IOException reaches the catch in runStartSequence, which closes the session.
         */
        val port = transport ?: throw IOException("串口未打开")
        val profile = proto.profile
        val request = proto.buildStartFrame(channel)
        port.write(request, WRITE_TIMEOUT_MS)
        emit(SessionEvent.Traffic(TrafficDirection.TX, request, "启动${profile.channelTerm} $channel", now()))

        /**
         * Only RESULT_CODE mode can turn a missing reply into a failure.
         */
        val awaitResult = proto.startReplyMode == StartReplyMode.RESULT_CODE
        /**
         * For example, with responseTimeoutMs set to 300, RESULT_CODE mode waits 300 ms; other
         * modes wait 500 ms.
         */
        val budgetMs = if (awaitResult) profile.responseTimeoutMs.toLong() else WRITE_ECHO_TIMEOUT_MS
        val deadline = SystemClock.elapsedRealtime() + budgetMs
        val scratch = ByteArray(READ_CHUNK)
        val accumulated = ByteArrayOutputStream(READ_CHUNK)
        val direction = if (awaitResult) "启动应答" else "写命令回显"
        while (true) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) break
            val count = port.read(scratch, remaining.toInt())
            if (count <= 0) break
            accumulated.write(scratch, 0, count)
            emit(SessionEvent.Traffic(TrafficDirection.RX, scratch.copyOfRange(0, count), direction, now()))
            val buffered = accumulated.toByteArray()
            if (awaitResult) {
                // A null parse result means the reply is not complete yet, so reading continues.
                proto.parseStartReply(buffered, request)?.let { return StartOutcome(it.ok, it.message) }
            } else {
                // Unmatched bytes keep accumulating until an echo matches, the buffer is reset, or
                // time runs out.
                if (proto.findWriteEcho(buffered, request).matched) {
                    return StartOutcome(true, "启动命令已发送，回显正常")
                }
            }
            if (accumulated.size() > MAX_ACCUMULATED) accumulated.reset()
        }
        /**
         * In RESULT_CODE mode, silence counts as a failure; in other modes, the command is assumed
         * sent.
         */
        return if (awaitResult) {
            StartOutcome(false, "启动指令无应答：${budgetMs}ms 内未收到驱动板应答")
        } else {
            // 回显模式：未收到回显也不判失败，由后续状态查询描述
            StartOutcome(true, "启动命令已发送，未收到回显")
        }
    }

    /** 结束态收尾：协议要求补 ACK 且串口仍开才发（连接已断再写只会抛 IO 异常）。 */
    private fun sendAckIfNeeded(proto: BoardProtocol, channel: Int) {
        // A null frame means the protocol needs no ACK.
        val ack = proto.buildAckFrame(channel) ?: return
        val port = transport ?: return
        try {
            port.write(ack, WRITE_TIMEOUT_MS)
            emit(SessionEvent.Traffic(TrafficDirection.TX, ack, "取走运行结果（ACK）", now()))
            // 吞掉应答，避免误当成下一轮查询的应答（短读无害）
            val deadline = SystemClock.elapsedRealtime() + ACK_REPLY_TIMEOUT_MS
            val scratch = ByteArray(READ_CHUNK)
            // Only a single read is made within the window, so later reply bytes may remain
            // unread.
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining > 0) {
                val count = port.read(scratch, remaining.toInt())
                // The reply content is not checked; it is only logged as traffic.
                if (count > 0) emit(SessionEvent.Traffic(TrafficDirection.RX, scratch.copyOfRange(0, count), "ACK 应答", now()))
            }
        } catch (_: Throwable) {
            // ACK 失败不影响已判定的结束结果
        }
    }

    /** 回调统一切回主线程，UI 永不碰串口/会话状态。 */
    private fun emit(event: SessionEvent) {
        // Events are posted in order to the main looper, so listeners receive them in the order
        // they were emitted.
        mainHandler.post { onEvent(event) }
    }

    /**
     * Wall-clock time is used only for event timestamps; durations use elapsedRealtime.
     */
    private fun now(): Long = System.currentTimeMillis()

    /**
     * MAX_ACCUMULATED is checked after each chunk. With 64-byte chunks, the buffer holds 64, then
     * 128 (kept), then 192, which exceeds 128 and is reset.
     */
    companion object {
        /** 单次写入超时（ms）。 */
        private const val WRITE_TIMEOUT_MS = 1000
        /** 读缓冲块大小（字节）。 */
        private const val READ_CHUNK = 64
        /** 接收缓冲丢弃阈值（字节）——超过仍攒不出合法应答，多半串扰，重收更安全。 */
        private const val MAX_ACCUMULATED = 128
        /** 连续应答超时达此值即判心跳异常。 */
        private const val HEARTBEAT_FAIL_THRESHOLD = 5
        /** 结束态补 ACK 后的应答等待窗口（ms）。 */
        private const val ACK_REPLY_TIMEOUT_MS = 300L
        /** 启动指令写命令回显的等待窗口（ms）。 */
        private const val WRITE_ECHO_TIMEOUT_MS = 500L
    }
}
