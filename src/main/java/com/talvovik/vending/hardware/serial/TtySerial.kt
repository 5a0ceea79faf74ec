/*
 * Loads the native library once when the object initializes and records the outcome in available.
 * Each public method forwards unchanged to a private external function, and failures come back as
 * negative errno values rather than exceptions. Callers check available before the other calls,
 * since an external function cannot run without its library.
 */
package com.talvovik.vending.hardware.serial

/**
 * 板载串口的 native 桥，加载 libhrctty。失败一律返回负的 errno。
 *
 * 库加载失败时 [available] 为 false。
 */
object TtySerial {

    /**
     * Catching Throwable means any load failure, including UnsatisfiedLinkError, leaves available
     * false instead of failing object initialization.
     */
    val available: Boolean = try {
        System.loadLibrary("hrctty")
        true
    } catch (t: Throwable) {
        false
    }

    /** [parity] 为 [SerialParity.ordinal]。成功返回 fd，失败返回 -errno。 */
    fun open(path: String, baudRate: Int, parity: Int): Int = nativeOpen(path, baudRate, parity)

    fun probe(path: String): Int = nativeProbe(path)

    fun write(fd: Int, data: ByteArray, timeoutMs: Int): Int = nativeWrite(fd, data, timeoutMs)

    fun read(fd: Int, buffer: ByteArray, timeoutMs: Int): Int = nativeRead(fd, buffer, timeoutMs)

    fun close(fd: Int) = nativeClose(fd)

    private external fun nativeOpen(path: String, baudRate: Int, parity: Int): Int

    private external fun nativeProbe(path: String): Int

    private external fun nativeWrite(fd: Int, data: ByteArray, timeoutMs: Int): Int

    private external fun nativeRead(fd: Int, buffer: ByteArray, timeoutMs: Int): Int

    private external fun nativeClose(fd: Int)
}
