/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves.
 * Only the members this app calls. It talks to the adapter over the USB bulk endpoints and sets
 * the line with the CDC-ACM SET_LINE_CODING request; chip-specific setup is not done.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException

interface UsbSerialPort {
    val portNumber: Int

    fun open(connection: UsbDeviceConnection)

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    fun close()

    fun write(src: ByteArray, timeout: Int)

    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
        const val PARITY_ODD = 1
        const val PARITY_EVEN = 2
    }
}

/** One port: the bulk IN/OUT pair of interface [portNumber] of the device. */
internal class BulkSerialPort(private val device: UsbDevice, override val portNumber: Int) : UsbSerialPort {

    private var connection: UsbDeviceConnection? = null
    private var input: UsbEndpoint? = null
    private var output: UsbEndpoint? = null

    override fun open(connection: UsbDeviceConnection) {
        val endpoints = (0 until device.interfaceCount).map(device::getInterface)
            .filter { iface -> (0 until iface.endpointCount).any { iface.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK } }
            .getOrNull(portNumber) ?: throw IOException("USB 设备没有第 ${portNumber + 1} 个串口接口")
        if (!connection.claimInterface(endpoints, true)) throw IOException("无法占用 USB 接口")
        val bulk = (0 until endpoints.endpointCount).map(endpoints::getEndpoint)
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
        output = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
        if (input == null || output == null) throw IOException("USB 接口缺少收发端点")
        this.connection = connection
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val c = connection ?: throw IOException("端口未打开")
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            (if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2).toByte(), parity.toByte(), dataBits.toByte(),
        )
        // SET_LINE_CODING (0x20), class request to the interface.
        if (c.controlTransfer(0x21, 0x20, 0, portNumber, coding, coding.size, 1000) < 0) {
            throw IOException("设置串口参数失败")
        }
    }

    override fun close() {
        val c = connection ?: return
        connection = null
        c.close()
    }

    override fun write(src: ByteArray, timeout: Int) {
        val c = connection ?: throw IOException("端口未打开")
        // Sends the whole array in one transfer and throws on any shortfall; the library splits it
        // into chunks of its write buffer and keeps sending until done or the timeout ends.
        if (c.bulkTransfer(output, src, src.size, timeout) < src.size) throw IOException("USB 写超时")
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val c = connection ?: throw IOException("端口未打开")
        return c.bulkTransfer(input, dest, dest.size, timeout).coerceAtLeast(0)
    }
}
