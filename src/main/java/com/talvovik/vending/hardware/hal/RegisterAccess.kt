/*
 * Reads and writes single board registers over a shared bus and returns every outcome as a result
 * object. Both paths check that the bus is open, then build a frame through the protocol, where an
 * exception becomes an "unsupported" result. They exchange the frame with a predicate that stops
 * once a reply parses, then parse the returned bytes again. A write succeeds only when the echo
 * matches and a follow-up read returns the same value.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.protocol.BoardProtocol
import com.talvovik.vending.hardware.protocol.Hex

/**
 * 任意寄存器读写。
 */
class RegisterAccess(
    private val bus: BusManager,
    private val protocol: BoardProtocol
) {
    /**
     * A getter, so each exchange uses the profile's current timeout.
     */
    private val timeoutMs: Long get() = protocol.profile.responseTimeoutMs

    /** 读一个寄存器。 */
    fun read(address: Int): RegisterRead {
        if (!bus.isOpen) {
            return RegisterRead(false, null, "串口未打开")
        }
        val frame = runCatching { protocol.buildRegisterReadFrame(address) }.getOrNull()
            ?: return RegisterRead(false, null, "当前板型不支持任意寄存器读")
        // The predicate ends the exchange as soon as a parsable read response sits in the buffer.
        val result = bus.exchange(frame, timeoutMs) { buffer ->
            protocol.findReadResponse(buffer) != null
        }
        // Parsing the returned bytes means a complete reply counts as success even when
        // result.error is set.
        val matched = protocol.findReadResponse(result.bytes)
        if (matched != null) {
            return RegisterRead(
                ok = true,
                value = matched.rawValue,
                message = "读取成功",
                rawHex = Hex.format(result.bytes)
            )
        }
        return RegisterRead(
            ok = false,
            value = null,
            message = result.error ?: "无应答",
            rawHex = Hex.format(result.bytes)
        )
    }

    /**
     * 写入并回读校验。
     */
    fun write(address: Int, value: Int): RegisterWrite {
        if (!bus.isOpen) {
            return RegisterWrite(false, value, null, "串口未打开")
        }
        val frame = runCatching { protocol.buildRegisterWriteFrame(address, value) }.getOrNull()
            ?: return RegisterWrite(false, value, null, "当前板型不支持寄存器写")
        val exchange = bus.exchange(frame, timeoutMs) { buffer ->
            protocol.findWriteEcho(buffer, frame).matched
        }
        val echo = protocol.findWriteEcho(exchange.bytes, frame)
        if (!echo.matched) {
            // A transport error message takes precedence over the protocol's echo note.
            return RegisterWrite(false, value, null, exchange.error ?: echo.note)
        }
        // 回读确认写入真正生效。
        val readback = read(address)
        if (!readback.ok) {
            return RegisterWrite(false, value, null, "写入已回显，但回读失败：${readback.message}")
        }
        // Writing 5 and reading back 4 gives ok false, and the message names both values.
        val confirmed = readback.value == value
        return RegisterWrite(
            ok = confirmed,
            target = value,
            readBack = readback.value,
            message = if (confirmed) "写入并回读一致" else
                "回读不一致：期望 $value，实际 ${readback.value ?: "无"}"
        )
    }
}
