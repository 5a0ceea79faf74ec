/*
 * Parity options for a serial port, each carrying a Chinese display label.
 */
package com.talvovik.vending.hardware.serial

/** 串口校验方式，带中文标签。 */
enum class SerialParity(val label: String) {
    NONE("无校验"),
    EVEN("偶校验"),
    ODD("奇校验")
}
