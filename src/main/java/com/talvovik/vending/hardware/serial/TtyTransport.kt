/*
 * Drives one fixed onboard node through TtySerial, keeping the descriptor returned by open. write
 * and read require a prior successful open and turn negative results into SerialTransportException
 * with errno text. close clears state before releasing the descriptor, so repeated calls are
 * harmless.
 */
package com.talvovik.vending.hardware.serial

/**
 * 基于固定板载节点的串口传输实现，底层委托给 [TtySerial]（JNI）。
 * [open] 失败直接抛出，附带 errno 文本。
 */
class TtyTransport(
    private val path: String,
    override val parity: SerialParity = SerialParity.NONE,
) : SerialTransport {

    /**
     * -1 means no descriptor is held; only a successful open sets a real value.
     */
    private var fd: Int = -1
    private var opened: Boolean = false

    override val label: String = path

    override val isOpen: Boolean get() = opened

    @Throws(SerialTransportException::class)
    override fun open(baudRate: Int) {
        // Checked before any native call, because the external functions need the loaded library.
        if (!TtySerial.available) {
            throw SerialTransportException("native 库 hrctty 未加载，无法访问板载串口 $path")
        }
        // Parity travels as its ordinal, so reordering SerialParity constants changes the value
        // the native side receives.
        val result = TtySerial.open(path, baudRate, parity.ordinal)
        if (result < 0) {
            // The result is a negated errno, for example -13 is described as errno 13.
            throw SerialTransportException("打开 $path 失败：" + PosixErrors.describe(-result))
        }
        fd = result
        opened = true
    }

    override fun close() {
        // Clearing the fields first makes a second close see -1 and skip the native call.
        val currentFd = fd
        fd = -1
        opened = false
        if (currentFd >= 0) {
            TtySerial.close(currentFd)
        }
    }

    @Throws(SerialTransportException::class)
    override fun write(data: ByteArray, timeoutMs: Int) {
        // The opened flag guards the native call, so writing after close fails without touching
        // the old descriptor.
        if (!isOpen) throw SerialTransportException("串口未打开")
        val result = TtySerial.write(fd, data, timeoutMs)
        if (result < 0) {
            throw SerialTransportException("写 $path 失败：" + PosixErrors.describe(-result))
        }
    }

    @Throws(SerialTransportException::class)
    override fun read(buffer: ByteArray, timeoutMs: Int): Int {
        if (!isOpen) throw SerialTransportException("串口未打开")
        val result = TtySerial.read(fd, buffer, timeoutMs)
        if (result < 0) {
            throw SerialTransportException("读 $path 失败：" + PosixErrors.describe(-result))
        }
        // 0 is returned as a normal count, not treated as an error.
        return result
    }
}
