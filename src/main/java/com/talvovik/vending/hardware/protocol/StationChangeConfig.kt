package com.talvovik.vending.hardware.protocol

/**
 * 换站的一条寄存器写入规则：往 [registerAddress] 写目标站对应的值。
 *
 * @param registerAddress 换站用的寄存器地址。
 * @param stationValues 站号 → 寄存器写入值。
 */
data class StationChangeConfig(
    val registerAddress: Int,
    val stationValues: Map<Int, Int>
) {
    /** 切到 [station] 这一站要往寄存器里写的值；这一站不在表里就返回 null。 */
    fun valueFor(station: Int): Int? = stationValues[station]

    /** 反查寄存器读出来的值对应哪一站；认不出来返回 null。 */
    fun stationFor(value: Int): Int? = stationValues.entries.firstOrNull { it.value == value }?.key
}
