/*
 * Bundles a usb-serial driver, one of its ports and a chip name, and derives the USB device and a
 * display line from them.
 */
package com.talvovik.vending.hardware.serial

import android.hardware.usb.UsbDevice

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort

import java.util.Locale

/** 一个 USB 串口：驱动 + 端口 + 芯片名。 */
data class SerialPortEntry(
    val driver: UsbSerialDriver,
    val port: UsbSerialPort,
    /** 芯片名。 */
    val chipName: String
) {
    /**
     * This is read from the driver on each access. The display text uses Locale.US for four-digit
     * uppercase hex IDs and shows the zero-based port 0 as 端口1.
     */
    val usbDevice: UsbDevice get() = driver.device

    /** 显示文本：芯片 · VID:PID · 端口号（从 1 起） · USB 设备名。 */
    val displayText: String
        get() = String.format(
            Locale.US,
            "%s · %04X:%04X · 端口%d · %s",
            chipName, usbDevice.vendorId, usbDevice.productId,
            port.portNumber + 1, usbDevice.deviceName
        )
}
