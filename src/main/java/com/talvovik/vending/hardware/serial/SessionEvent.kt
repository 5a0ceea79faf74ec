/*
 * Defines the closed set of log events a serial port session can emit: connecting, failing or
 * dropping the link, raw sent or received bytes, heartbeat evaluations, start-command progress and
 * outcome, status reads, station-number changes and station scans. Because the class is sealed, a
 * `when` over a SessionEvent can cover every subclass without an else branch, and adding a
 * subclass breaks such exhaustive `when` expressions until they handle it. Each subclass is a data
 * class whose equals, hashCode, toString and copy come from its constructor properties.
 */
package com.talvovik.vending.hardware.serial

import com.talvovik.vending.hardware.hal.StationScanHit
import com.talvovik.vending.hardware.protocol.ReadStatusResponse

/**
 * 串口会话的日志事件。
 */
sealed class SessionEvent {
    /**
     * Every subclass overrides this in its constructor, so any event can be ordered or filtered by
     * time without a cast; the clock and unit are chosen by whoever creates the event.
     */
    abstract val timestamp: Long

    /** 打开串口成功。 */
    data class Connected(val label: String, val baudRate: Int, override val timestamp: Long) : SessionEvent()

    /** 连接失败及其原因。 */
    data class ConnectFailed(val reason: String, override val timestamp: Long) : SessionEvent()

    /** 串口断开及其原因。 */
    data class Disconnected(val reason: String, override val timestamp: Long) : SessionEvent()

    /** 一次收发的原始字节。 */
    data class Traffic(
        val direction: TrafficDirection,
        val bytes: ByteArray,
        val note: String,
        override val timestamp: Long,
    ) : SessionEvent()

    /** 一次心跳评估结果。 */
    data class Heartbeat(
        val state: HeartbeatState,
        val stats: HeartbeatStats,
        val anomaly: Boolean,
        val failureDetail: String?,
        override val timestamp: Long,
    ) : SessionEvent()

    /** 一次启动确认流中的中间进展。 */
    data class StartProgress(
        val attempt: Int,
        val elapsedMs: Long,
        val response: ReadStatusResponse?,
        val message: String,
        override val timestamp: Long,
    ) : SessionEvent()

    /** 一次启动命令的最终结论。 */
    data class StartFinished(
        val completed: Boolean,
        val message: String,
        val response: ReadStatusResponse?,
        override val timestamp: Long,
    ) : SessionEvent()

    /** 一次读取状态的结果。 */
    data class ReadFinished(
        val channel: Int,
        val ok: Boolean,
        val response: ReadStatusResponse?,
        val elapsedMs: Long,
        val detail: String,
        override val timestamp: Long,
    ) : SessionEvent()

    /** 设置站号的一次执行结论。 */
    data class StationChangeFinished(
        val targetStation: Int,
        val ok: Boolean,
        val readBackValue: Int?,
        val readBackStation: Int?,
        val message: String,
        override val timestamp: Long,
    ) : SessionEvent()

    /** 单次扫描站号的一次结果。 */
    data class StationScanFinished(
        val hits: List<StationScanHit>,
        val message: String,
        override val timestamp: Long,
    ) : SessionEvent()
}
