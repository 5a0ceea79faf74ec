/*
 * Serializes all traffic on one bus port. A single fair lock guards open, close and exchange, so
 * threads take turns in arrival order. exchange writes the request, then keeps reading chunks into
 * an accumulator until the caller's predicate accepts the bytes, a read returns nothing, or the
 * deadline passes. It returns the bytes, the elapsed time and an error text, and keeps
 * currentBaudRate and lastError as the latest outcome for callers.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.serial.SerialTransport
import com.talvovik.vending.hardware.serial.SerialTransportException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 单条总线端口的管理器：所有写入/读取在一把公平锁内串行，
 * 同一时刻总线上只允许一次事务，确保探测、只读查询、启动指令互不打架。
 *
 * 本类与具体传输无关：传入 [SerialTransport] 即可。
 */
class BusManager(
    val busId: Int,
    private val transport: SerialTransport,
    val label: String = transport.label,
) : StationPort {
    /**
     * A fair lock grants waiting threads the bus in the order they asked.
     */
    private val lock = ReentrantLock(true)

    val isOpen: Boolean get() = transport.isOpen
    @Volatile var currentBaudRate: Int = 0
        private set
    @Volatile var lastError: String? = null
        private set

    /** 以给定波特率打开；已开则先关再开。失败时记下原因并抛出 [SerialTransportException]。 */
    @Throws(SerialTransportException::class)
    fun open(baudRate: Int) = lock.withLock {
        try {
            // An already open port is closed first, so reopening at a new baud rate works.
            if (transport.isOpen) transport.close()
            transport.open(baudRate)
            currentBaudRate = baudRate
            lastError = null
        } catch (t: Throwable) {
            // A blank message falls back to the exception's class name.
            lastError = t.message?.takeIf { it.isNotBlank() } ?: t::class.java.simpleName
            throw t
        }
    }

    fun close() = lock.withLock {
        // Close failures are swallowed; currentBaudRate is reset only if close succeeded.
        runCatching {
            transport.close()
            currentBaudRate = 0
        }
    }

    /**
     * 在总线锁内执行一次事务：写 [request]，然后累积收字节直到 [isComplete] 判定为完整帧、
     * 读不到数据或 [timeoutMs] 用尽。未收到完整帧时返回带 [ExchangeResult.error] 的结果。
     */
    override fun exchange(
        request: ByteArray,
        timeoutMs: Long,
        isComplete: (ByteArray) -> Boolean,
    ): ExchangeResult = lock.withLock {
        // Returns empty bytes and zero elapsed time without touching lastError.
        if (!transport.isOpen) {
            return ExchangeResult(ByteArray(0), 0, "串口未打开（$label）")
        }
        val t0 = nowMs()
        try {
            transport.write(request, WRITE_TIMEOUT_MS)
        } catch (t: IOException) {
            lastError = t.message?.takeIf { it.isNotBlank() } ?: "写入失败"
            return ExchangeResult(ByteArray(0), nowMs() - t0, lastError)
        }

        val acc = ByteArrayOutputStream(READ_CHUNK)
        val chunk = ByteArray(READ_CHUNK)
        // The deadline counts from before the write. Example: with timeoutMs 300, a 20 ms write
        // leaves 280 ms for reading.
        val deadline = t0 + timeoutMs
        while (true) {
            val remaining = deadline - nowMs()
            if (remaining <= 0) break
            val n = try {
                // Each read waits only for the time left, so the total never runs far past the
                // deadline.
                transport.read(chunk, remaining.toInt())
            } catch (t: IOException) {
                lastError = t.message?.takeIf { it.isNotBlank() } ?: "读取失败"
                return ExchangeResult(acc.toByteArray(), nowMs() - t0, lastError)
            }
            // A read returning zero or less ends the loop even before the deadline.
            if (n <= 0) break
            acc.write(chunk, 0, n)
            // The predicate sees the whole accumulated buffer each time, not just the new chunk.
            val bytes = acc.toByteArray()
            if (isComplete(bytes)) {
                lastError = null
                return ExchangeResult(bytes, nowMs() - t0, null)
            }
            // 累积超过上限则清空重收，防止无法解析的数据流无限占用内存。
            if (acc.size() > MAX_ACCUMULATED) acc.reset()
        }
        val bytes = acc.toByteArray()
        // Separates silence from bytes that never satisfied the predicate.
        val err = when {
            bytes.isEmpty() -> "无应答（${timeoutMs}ms 超时）"
            else -> "应答不符合该板型帧结构（收到 ${bytes.size} 字节）"
        }
        lastError = err
        return ExchangeResult(bytes, nowMs() - t0, err)
    }

    /**
     * nanoTime is monotonic, so changes to the wall clock do not move deadlines.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    private companion object {
        /** 每次读取的缓冲大小。 */
        const val READ_CHUNK = 64
        /** 单次事务累积字节上限。 */
        const val MAX_ACCUMULATED = 128
        /** 写入超时（毫秒）。 */
        const val WRITE_TIMEOUT_MS = 1000
    }
}
