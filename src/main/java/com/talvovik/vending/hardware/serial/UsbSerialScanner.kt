/*
 * Lists USB serial ports found by the usb-serial-for-android default prober and flattens every
 * port of every driver into a SerialPortEntry tagged with a readable chip name. Entries follow the
 * prober's driver order, then each driver's port order. When the USB service is unavailable or
 * probing throws, the result is an empty list rather than an exception.
 */
package com.talvovik.vending.hardware.serial

import android.content.Context
import android.hardware.usb.UsbManager

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.ChromeCcdSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.GsmModemSerialDriver
import com.hoho.android.usbserial.driver.ProlificSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

/**
 * 扫描 Android 系统已枚举的 USB 串口设备（OTG 转串口），
 * 每个驱动的每个端口产出一条 [SerialPortEntry]。
 */
object UsbSerialScanner {

    fun scan(context: Context): List<SerialPortEntry> {
        // The safe cast with the elvis operator returns an empty list when the service is missing
        // or is not a UsbManager.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()

        // Any exception during probing yields an empty list, so no partial result is kept.
        val drivers = runCatching {
            UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        }.getOrElse { return emptyList() }

        val result = mutableListOf<SerialPortEntry>()
        for (driver in drivers) {
            // Computed once per driver and shared by all its ports.
            val chipName = chipName(driver)
            // A driver with two ports yields two entries with the same chipName and different
            // ports.
            for (port in driver.ports) {
                result.add(SerialPortEntry(driver, port, chipName))
            }
        }
        return result
    }

    /* 将驱动类映射为可读芯片名；未识别的回退到驱动类简名。 */
    private fun chipName(driver: UsbSerialDriver): String =
        when (driver) {
            is Ch34xSerialDriver -> "CH340/CH341"
            is Cp21xxSerialDriver -> "CP210x"
            is FtdiSerialDriver -> "FTDI"
            is ProlificSerialDriver -> "PL2303"
            is CdcAcmSerialDriver -> "CDC-ACM"
            is GsmModemSerialDriver -> "GSM Modem"
            is ChromeCcdSerialDriver -> "Chrome CCD"
            else -> driver.javaClass.simpleName
        }
}
