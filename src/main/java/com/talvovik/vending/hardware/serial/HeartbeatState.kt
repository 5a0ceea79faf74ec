package com.talvovik.vending.hardware.serial

/**
 * Only three states, so an exhaustive `when` over this enum must handle all three.
 */
enum class HeartbeatState {
    RUNNING,   // 运行中
    PAUSED,    // 已暂停
    STOPPED    // 已停止
}
