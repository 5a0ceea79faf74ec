package com.talvovik.vending.hardware.hal

/**
 * 一次出货尝试的最终结果。
 *
 * - [COMPLETED]：出货成功。
 * - [FAILED]：出货失败。
 * - [UNCONFIRMED]：出货结果未确认。
 * - [NOT_DISPENSED]：启动指令前即被拒（无硬件、板离线、启动被拒），电机未转。
 */
enum class DispenseKind { COMPLETED, FAILED, UNCONFIRMED, NOT_DISPENSED }
