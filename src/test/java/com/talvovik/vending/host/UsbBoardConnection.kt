package com.talvovik.vending.host

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The start's USB-serial adapter with a board wired to it: bulk OUT transfers go to the pty of the
 * simulated board linked at [LINK], bulk IN transfers return what that board answered, or 0 once
 * the timeout passes, as a real adapter does. (Robolectric's own shadow writes IN transfers too into
 * a pipe that nothing reads.)
 */
@Implements(UsbDeviceConnection::class)
class UsbBoardConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            board.write(buffer, 0, length)
            return length
        }
        val first = received.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        val bytes = mutableListOf(first)
        received.drainTo(bytes, length - 1)
        bytes.forEachIndexed { i, b -> buffer[i] = b }
        return bytes.size
    }

    companion object {
        val LINK = File("target/usb-board")
        private val received = LinkedBlockingQueue<Byte>()

        /** The board's pty, opened on the first transfer; a thread queues what the board sends. */
        private val board by lazy {
            Thread {
                runCatching {
                    val input = FileInputStream(LINK)
                    val chunk = ByteArray(256)
                    while (true) {
                        val count = input.read(chunk)
                        if (count < 0) break
                        for (i in 0 until count) received.put(chunk[i])
                    }
                }
            }.apply { isDaemon = true; start() }
            FileOutputStream(LINK)
        }
    }
}
