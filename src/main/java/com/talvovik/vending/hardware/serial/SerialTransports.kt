package com.talvovik.vending.hardware.serial

import android.content.Context

/** 按传输配置的串口对象创建对应的 [SerialTransport] 实现。 */
object SerialTransports {

    /**
     * 根据 [target] 的类型创建传输实现；[parity] 为最终生效的校验位。
     * [context] 仅 USB 传输使用，板载传输忽略它。
     */
    fun create(
        context: Context,
        target: SerialTarget,
        parity: SerialParity = SerialParity.NONE,
    ): SerialTransport =
        when (target) {
            is SerialTarget.Tty -> TtyTransport(target.path, parity)
            is SerialTarget.Usb -> UsbTransport(context, target.entry, parity)
        }
}
