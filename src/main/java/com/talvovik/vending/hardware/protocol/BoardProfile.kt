/*
 * Holds one controller board's protocol settings and rejects inconsistent ones when it is
 * constructed. It turns a channel number into a register address, and it maps raw status codes to
 * their definitions. The terminal, fault and label queries all go through one linear lookup in
 * statusOf.
 */
package com.talvovik.vending.hardware.protocol

import kotlin.ranges.IntRange

/**
 * 单个下位机控制板的协议配置档。
 */
data class BoardProfile(
    /** 机型标识 */
    val id: String,
    /** 界面显示名称 */
    val displayName: String,

    /** 默认站号 */
    val slaveId: Int,
    /** 可选站号范围 */
    val addressRange: IntRange = slaveId..slaveId,
    /** 默认波特率（bps） */
    val defaultBaudRate: Int,
    /** 支持的波特率列表（bps） */
    val supportedBaudRates: List<Int>,

    /** 有效货道号范围 */
    val channelRange: IntRange,
    /** 货道号 -> 协议寄存器地址的偏移（寄存器 = 货道号 - 偏移） */
    val channelAddressOffset: Int,

    /** 状态寄存器区间 */
    val statusRegisterRange: IntRange,

    /** 读取功能码 */
    val readFunctionCode: Int,
    /** 单次读取的寄存器个数 */
    val readRegisterCount: Int,
    /** 启动动作所用功能码 */
    val startFunctionCode: Int,
    /** 写入启动控制寄存器的值 */
    val startValue: Int,

    /** 校验方式 */
    val checksumKind: ChecksumKind,

    /** 单次事务响应超时（毫秒） */
    val responseTimeoutMs: Long,
    /** 启动发货后的状态轮询间隔（毫秒） */
    val startPollIntervalMs: Long,
    /** 等待终态的总超时（毫秒） */
    val startTimeoutMs: Long,

    /** 状态定义 */
    val statusDefinitions: List<StatusDefinition>,

    /** 「完成」终态码集合 */
    val completionCodes: Set<Int> = emptySet(),
    /** 「空闲/待机」终态码集合 */
    val idleCodes: Set<Int> = emptySet(),
    /** 「发货中」过渡码集合 */
    val runningCodes: Set<Int> = emptySet(),

    /** 扩展寄存器 */
    val extraRegisters: List<RegisterDefinition> = emptyList(),

    /** 换站配置（可空） */
    val stationChange: StationChangeConfig? = null,

    /** 货道说明词 */
    val channelTerm: String = "货道",

    /** 地址列展示词 */
    val addressLabel: String = "寄存器地址",

    /** 机型备注 */
    val notes: String = ""
) {
    /**
     * These checks run on every construction, so a bad profile throws IllegalArgumentException
     * before any use.
     */
    init {
        require(channelRange.first > 0) { "货道号必须为正数" }
        require(defaultBaudRate > 0)
        // Both function codes must fit in 1..127, that is, seven bits.
        require(readFunctionCode in 1..127 && startFunctionCode in 1..127)
        // With the default addressRange of slaveId..slaveId this check always passes, so it only
        // matters when a wider range is given.
        require(slaveId in addressRange) { "站号 $slaveId 不在可选范围 $addressRange" }
    }

    /** 将货道号换算为协议寄存器地址（含范围校验） */
    fun registerAddress(channel: Int): Int {
        // Example: with channelRange 1..60 and offset 1, channel 5 yields register 4, while
        // channel 0 or 61 throws.
        require(channel in channelRange) {
            "货道号 $channel 超出范围 ${channelRange.first}–${channelRange.last}"
        }
        return channel - channelAddressOffset
    }

    /** 根据状态码查找定义 */
    fun statusOf(rawValue: Int): StatusDefinition? =
        statusDefinitions.firstOrNull {
            // When codes repeat, the first matching definition wins. When nothing matches, the
            // result is null, which isTerminal and isFault read as false and describeStatus turns
            // into fallback text.
            if (rawValue == it.code) return@firstOrNull true
            false
        }

    /** 判断是否为终态 */
    fun isTerminal(rawValue: Int): Boolean = statusOf(rawValue)?.terminal ?: false

    /** 判断是否为故障态 */
    fun isFault(rawValue: Int): Boolean = statusOf(rawValue)?.fault ?: false

    /** 获取状态描述（未知码回退为「未知状态(码)」） */
    fun describeStatus(rawValue: Int): String =
        statusOf(rawValue)?.label ?: "未知状态($rawValue)"
}
