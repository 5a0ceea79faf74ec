/*
 * Defines the valid bus station range 1–100 and helpers to check, report and format station
 * numbers.
 */
package com.talvovik.vending.hardware.protocol.hrc

/**
 * 站号域：`0x01`–`0x64`（1–100）；非法站号在配置入口拦下。
 */
object HrcStation {
    const val MIN = 0x01
    const val MAX = 0x64

    /** 文档默认站号。 */
    const val DOC_DEFAULT = 0x08

    /** 现场默认站号。 */
    const val FIELD_DEFAULT = 0x01

    /**
     * Bounds are inclusive: 1 and 100 pass, 0 and 101 fail.
     */
    fun isValid(station: Int) = station in MIN..MAX

    /** null = 有效；否则为给后台的中文问题。 */
    fun problem(station: Int): String? =
        if (isValid(station)) null else "站号 $station 超出 1–100（报文为 0x01–0x64）"

    /**
     * Two-digit uppercase hex, e.g. 100 gives "0x64".
     */
    fun hex(station: Int): String = String.format("0x%02X", station)

    /** 十进制与报文里的十六进制两种形态并列。 */
    fun display(station: Int): String = "站号 $station (${hex(station)})"
}
