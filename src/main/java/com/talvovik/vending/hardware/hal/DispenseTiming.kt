package com.talvovik.vending.hardware.hal

/**
 * 出货等待时序。
 */
data class DispenseTiming(
    /** 出货状态等待总超时（ms）。 */
    val totalTimeoutMs: Long = 45_000L,
    /** 单次轮询窗口（ms）。 */
    val settleWindowMs: Long = 6_000L,
    /** 轮询间隔（ms）。 */
    val pollIntervalMs: Long = 200L,
    /** 单帧应答超时（ms）。 */
    val responseTimeoutMs: Long = 500L,
    /** 连续读取失败容忍上限（次）。 */
    val maxConsecutiveReadFailures: Int = 12,
    /** 判定稳态所需的连续一致轮询次数。 */
    val stableReads: Int = 3,
    /** 起始宽限（ms）。 */
    val initialIdleGraceMs: Long = 1_200L
)
