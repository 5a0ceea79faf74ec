package com.talvovik.vending.hardware.serial

import java.io.IOException

/**
 * 统一的串口传输接口。
 *
 * 实现两侧：
 * - [TtyTransport]：板载 /dev/ttyXXX（基于 JNI）
 * - [UsbTransport]：OTG 转串口
 */
interface SerialTransport {

    /** 连接对象的展示名（节点路径或设备名）。 */
    val label: String

    /** 链路要求的校验方式（默认无校验）；由子类在构造时给定。 */
    val parity: SerialParity
        get() = SerialParity.NONE

    /** 端口当前是否处于打开状态。 */
    val isOpen: Boolean

    /** 以 [baudRate] 打开串口，并按 [parity] 配置校验位。失败抛出 [SerialTransportException]。 */
    @Throws(SerialTransportException::class)
    fun open(baudRate: Int)

    /** 关闭串口。 */
    fun close()

    /** 写出 [data]，[timeoutMs] 为超时。失败抛出 [IOException]。 */
    @Throws(IOException::class)
    fun write(data: ByteArray, timeoutMs: Int)

    /** 读入 [buffer]，返回读到的字节数。失败抛出 [IOException]。 */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, timeoutMs: Int): Int
}
