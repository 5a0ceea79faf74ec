/*
 * Holds Modbus holding-register addresses and value constants, plus helpers that map channel and
 * row numbers to addresses and classify status codes. Codes 4 and 5 count as faults but not as
 * terminal, while 0 is terminal without being a fault.
 */
package com.talvovik.vending.hardware.protocol.hrc

/**
 * Modbus **保持寄存器**地址与取值。
 */
object HrcRegisters {
    /** 停：`0`。 */
    const val RUN_STOP = 0x00

    /** 出（legacy）：`1`。 */
    const val RUN_LEGACY = 0x01

    /** 出货队列头指针（读）。 */
    const val QUEUE_HEAD = 0x81

    /** 出货队列尾指针。 */
    const val QUEUE_TAIL = 0x82

    /** 当前环境温度寄存器。 */
    const val CURRENT_TEMP = 0x73

    /** 站号寄存器。 */
    const val STATION_ADDRESS = 0xC7

    /** 动作：`101` 电机 / `102` 锁。 */
    const val RUN_MOTOR = 0x65
    const val RUN_LOCK = 0x66

    /** 货道数。 */
    const val CHANNEL_COUNT = 0x64

    /** 行检测寄存器基址（第 1 行）。 */
    const val ROW_DETECT_BASE = 0x77

    /** 货道 `n`（1..100）的状态寄存器。 */
    fun channelStatusAddress(channel: Int): Int {
        // "1 until 101" equals 1..100; channel 1 maps to address 0 and channel 100 to 0x63.
        require(channel in 1 until 101) { "货道号 $channel 超出 1–100" }
        return channel - 1
    }

    /** 行 `r`（1..10）的检测寄存器。 */
    fun rowDetectAddress(row: Int): Int {
        // Row 3 gives 0x77 + 2 = 0x79; row 10 gives 0x80.
        require(row in 1 until 11) { "行号 $row 超出 1–10" }
        return ROW_DETECT_BASE + row - 1
    }

    /** 状态码的中文描述。 */
    fun describeStatus(raw: Int): String = when (raw) {
        // Unlisted codes such as 0x06 raise no error; they fall through to an unknown-status text
        // carrying the decimal value.
        0x00 -> "空闲"
        0x01 -> "转动中"
        0x02 -> "开路故障"
        0x03 -> "短路故障"
        0x04 -> "检测故障"
        0x05 -> "电路故障"
        0xFF -> "运行中"
        else -> "未知状态($raw)"
    }

    /** 故障态 `2`–`5`；`0` 空闲、`1` 转动与 `0xFF` 运行中皆非故障。 */
    fun isFault(raw: Int): Boolean = raw in 2..5

    /** 出货终态 `0`/`2`/`3`。 */
    fun isTerminal(raw: Int): Boolean = raw == 0 || raw == 2 || raw == 3
}
