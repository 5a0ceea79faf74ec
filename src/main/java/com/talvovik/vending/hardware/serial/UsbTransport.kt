/*
 * Opens the USB-serial port held in a SerialPortEntry and sets it to 8 data bits, 1 stop bit and
 * the chosen parity. After that it passes reads and writes straight to the port. open must succeed
 * before write or read, which both throw SerialTransportException while port is null. close
 * returns the transport to that unopened state.
 */
package com.talvovik.vending.hardware.serial

import android.content.Context
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * [SerialTransport] over USB-serial, backed by usb-serial-for-android
 * `UsbSerialPort`.
 */
class UsbTransport(
    context: Context,
    private val entry: SerialPortEntry,
    override val parity: SerialParity = SerialParity.NONE,
) : SerialTransport {

    private val usbManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

    private var port: UsbSerialPort? = null

    override val label: String get() = entry.displayText

    override val isOpen: Boolean get() = port != null

    override fun open(baudRate: Int) {
        // openDevice returns null when the app lacks permission for the device or cannot open it,
        // so that case is reported before any work on the port.
        val connection = usbManager.openDevice(entry.usbDevice)
            ?: throw SerialTransportException("无法打开 USB 设备（缺少权限或被其他程序占用）")
        try {
            val p = entry.port
            p.open(connection)
            val parityInt = when (parity) {
                SerialParity.NONE -> UsbSerialPort.PARITY_NONE
                SerialParity.ODD -> UsbSerialPort.PARITY_ODD
                SerialParity.EVEN -> UsbSerialPort.PARITY_EVEN
            }
            p.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, parityInt)
            // port is set only after setParameters succeeds, so isOpen stays false on any failure
            // during open.
            port = p
        } catch (t: Throwable) {
            // On failure both the port and the raw connection are closed, each guarded so a second
            // error cannot replace the first. The new exception carries the cause's message, or
            // its class name when the message is blank.
            runCatching { entry.port.close() }
            runCatching { connection.close() }
            throw SerialTransportException(
                "打开 USB 串口失败：${t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName}"
            )
        }
    }

    override fun close() {
        val p = port
        // Clearing port before closing makes isOpen false even if close throws, and a second close
        // does nothing.
        port = null
        runCatching { p?.close() }
    }

    override fun write(data: ByteArray, timeoutMs: Int) {
        val p = port ?: throw SerialTransportException("串口未打开")
        p.write(data, timeoutMs)
    }

    override fun read(buffer: ByteArray, timeoutMs: Int): Int {
        val p = port ?: throw SerialTransportException("串口未打开")
        return p.read(buffer, timeoutMs)
    }
}
