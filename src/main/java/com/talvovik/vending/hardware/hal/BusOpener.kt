/*
 * Maps a bus key to a SerialTransport; null is an allowed result.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.serial.SerialTransport

/** 按总线键打开串口传输的工厂。 */
interface BusOpener {
    fun open(busKey: String): SerialTransport?
}
