package com.talvovik.vending.admin

import com.talvovik.vending.hardware.protocol.hrc.HrcRegisters

/**
 * 寄存器写入的“地址可写性”策略。
 *
 * 分档判定：
 *
 * 1. 超出 0x0000–0xFFFF —— 一律拒绝。
 * 2. 已确认可写 —— 任何构建都可写。
 * 3. 未确认 —— 由构建档位决定：
 *    - debug 构建：允许，但文案标注 “UNCONFIRMED”。
 *    - release 构建：禁止写入。
 *
 * [CHANNEL_REGISTERS] 是货道寄存器区段，写它会直接驱动电机，因此只在 debug 构建、
 * 且标注 UNCONFIRMED 时允许；release 构建拒绝。
 *
 * 纯函数、无 I/O。
 */
object RegisterAddressPolicy {

    /**
     * 已确认可写寄存器地址。
     */
    val CONFIRMED_WRITABLE: Set<Int> = setOf(HrcRegisters.STATION_ADDRESS)

    /**
     * 货道寄存器区段。命中此区段走“货道寄存器”专属文案。
     */
    val CHANNEL_REGISTERS = 0x0000..0x0063

    /**
     * @param debugBuild 是否 debug 构建。
     * @return 是否允许向 [address] 写入。debug 未确认地址返回 true；
     *   release 未确认地址返回 false。
     */
    fun isWritable(address: Int, debugBuild: Boolean): Boolean = check(address, debugBuild).allowed

    /**
     * 解析 [address] 的可写性，并给出给用户看的分级说明。
     * @return [Verdict]：allowed 是否可写；confirmed 是否已确认地址；note 给用户的状态文案。
     */
    fun check(address: Int, debugBuild: Boolean): Verdict {
        // Negative values and anything above 0xFFFF are rejected in every build, before any list
        // is consulted.
        if (address !in 0x0000..0xFFFF) {
            return Verdict(allowed = false, confirmed = false, note = "地址超出 0x0000–0xFFFF")
        }
        // This is checked before the channel range, so a confirmed address inside
        // CHANNEL_REGISTERS would be writable in release too. 0xC7 lies outside it.
        if (address in CONFIRMED_WRITABLE) {
            return Verdict(allowed = true, confirmed = true, note = "已确认地址")
        }
        if (address in CHANNEL_REGISTERS) {
            return if (debugBuild) {
                Verdict(allowed = true, confirmed = false,
                    note = "UNCONFIRMED · 货道寄存器会直接驱动电机")
            } else {
                Verdict(allowed = false, confirmed = false,
                    note = "货道寄存器由出货流程独占，禁止在此写入")
            }
        }
        // This covers unconfirmed addresses outside the channel range. allowed equals debugBuild,
        // so release never writes here.
        return if (debugBuild) {
            Verdict(allowed = true, confirmed = false, note = "UNCONFIRMED · 地址未确认，仅调试构建可写")
        } else {
            Verdict(allowed = false, confirmed = false, note = "地址未确认，禁止写入")
        }
    }

    /**
     * 单个地址的可写判定。
     * @property allowed 是否允许写。
     * @property confirmed 是否为已确认地址。
     * @property note 给用户的分级标注文案。
     */
    data class Verdict(val allowed: Boolean, val confirmed: Boolean, val note: String)
}
