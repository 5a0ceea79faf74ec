/*
 * Carries one decoded status reply, whose computed properties combine the override flags, the
 * ackOnly marker and the looked-up StatusDefinition.
 */
package com.talvovik.vending.hardware.protocol

/**
 * 一次“读状态”应答，协议无关。
 *
 * [terminalOverride] / [faultOverride] 不为 null 时优先于 [status] 决定是否终态、是否故障；
 * 没有覆盖就回退到 [status]。
 */
data class ReadStatusResponse(
    val rawValue: Int,
    val status: StatusDefinition?,
    /** 收到的原始字节帧。 */
    val frame: ByteArray,
    val detail: String = "",
    val terminalOverride: Boolean? = null,
    val faultOverride: Boolean? = null,
    /** 这条应答只是 ACK，没有带运行结果。 */
    val ackOnly: Boolean = false
) {
    val statusText: String
        get() = when {
            ackOnly -> "无运行结果（ACK）"
            status != null -> status.label
            else -> "未知状态($rawValue)"
        }

    /**
     * With no override and no known status, both flags are false, so an unrecognised raw value is
     * neither terminal nor a fault.
     */
    val terminal: Boolean get() = terminalOverride ?: (status?.terminal ?: false)
    val fault: Boolean get() = faultOverride ?: (status?.fault ?: false)
}
