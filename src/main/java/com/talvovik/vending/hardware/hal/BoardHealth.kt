package com.talvovik.vending.hardware.hal

/**
 * 单块板的健康快照：身份（id/机型/接线）+ 状态 + 失败计数 + 可读错误 + 最近原始帧。
 */
data class BoardHealth(
    val boardId: Int,
    val model: BoardModel,
    val slaveId: Int,
    val busKey: String,
    val state: BoardHealthState,
    val consecutiveFailures: Int = 0,
    val lastError: String? = null,
    /** 最近一次接收到的原始响应帧（十六进制）。 */
    val lastRawHex: String = ""
) {
    /** 仅 ONLINE 可出货（放行条件）。 */
    val canDispense: Boolean get() = state == BoardHealthState.ONLINE
}
