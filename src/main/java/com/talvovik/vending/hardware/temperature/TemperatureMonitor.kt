package com.talvovik.vending.hardware.temperature

import com.talvovik.vending.hardware.hal.RegisterAccess
import com.talvovik.vending.hardware.protocol.hrc.HrcRegisters
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Polls the temperature register of the control board (reg 0x73) via
 * [RegisterAccess] and notifies listeners with each reading.
 *
 * If the register is unreachable, readings carry `celsius = null`. It is
 * observation-only.
 *
 * Readings are delivered on an internal daemon thread.
 */
class TemperatureMonitor(
    private val registerAccess: () -> RegisterAccess?,
    private val pollMs: Long = DEFAULT_POLL_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    data class Reading(
        /** null when sensor offline / disconnected / unparseable */
        val celsius: Double?,
        val sensorFault: Boolean,
        val atMs: Long,
    )

    @Volatile private var latest: Reading? = null
    @Volatile private var started = false

    // Daemon thread, so polling never keeps the process alive. stop() shuts it down, and start()
    // makes a new one.
    @Volatile private var scheduler: ScheduledExecutorService = newScheduler()

    private fun newScheduler(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "vem-temperature").apply { isDaemon = true }
    }

    private val listeners = CopyOnWriteArrayList<(Reading) -> Unit>()

    /** Register a listener. If a reading already exists it is delivered immediately. */
    fun addListener(listener: (Reading) -> Unit) {
        listeners.addIfAbsent(listener)
        // The cached reading goes out on the caller's thread, not the polling thread; listener
        // exceptions are dropped.
        latest?.let { runCatching { listener(it) } }
    }

    fun removeListener(listener: (Reading) -> Unit) {
        listeners.remove(listener)
    }

    fun start() {
        if (started) return
        started = true
        if (scheduler.isShutdown) scheduler = newScheduler()
        scheduleNext()
    }

    fun stop() {
        started = false
        scheduler.shutdownNow()
    }

    fun latest(): Reading? = latest

    /** Fire one synchronous read and notify listeners; returns the reading. */
    fun readNow(): Reading {
        val access = registerAccess()
        var celsius: Double? = null
        if (access != null) {
            // A failed read leaves celsius null, which evaluate reports as a fault.
            val res = access.read(HrcRegisters.CURRENT_TEMP)
            if (res.ok) celsius = decode(res.value)
        }
        return evaluate(celsius)
    }

    private fun scheduleNext() {
        // One-shot schedule re-armed by each tick, so a slow read delays the next poll instead of
        // overlapping it.
        scheduler.schedule({ tick() }, pollMs, TimeUnit.MILLISECONDS)
    }

    private fun tick() {
        try {
            if (!started) return
            readNow()
        } catch (_: Exception) {
            // Swallow per-iteration failure; keep polling.
            evaluate(null)
        } finally {
            // Rescheduling in finally keeps polling after errors; the started check lets stop end
            // the loop.
            if (started) scheduleNext()
        }
    }

    private fun evaluate(celsius: Double?): Reading {
        // Sensor offline / disconnected / out of range -> fault.
        val fault = celsius == null || celsius < MIN_VALID_C || celsius > MAX_VALID_C
        val reading = Reading(
            celsius = celsius,
            sensorFault = fault,
            atMs = now(),
        )
        latest = reading
        // One listener throwing does not skip the others or fail the caller.
        for (l in listeners) runCatching { l(reading) }
        return reading
    }

    companion object {
        const val DEFAULT_POLL_MS = 2000L
        const val MIN_VALID_C = -40.0
        const val MAX_VALID_C = 80.0

        /**
         * Decode the register value to Celsius, or null if it is one of the
         * "sensor offline" sentinels. The register value is the signed
         * Celsius (integer).
         */
        fun decode(raw: Int?): Double? {
            val v = raw ?: return null
            // Both sentinels become null, so they surface as sensorFault rather than a
            // temperature.
            if (v == 0xFFFF || v.toShort().toInt() == -127) return null
            // The register is 16 bits wide: 0xFFF6 is -10.
            return v.toShort().toDouble()
        }

        /** Format a value as an integer when whole, otherwise with one decimal. */
        fun fmt(value: Double): String {
            val l = value.toLong()
            // 23.0 gives "23", 23.6 gives "23.6"; the separator follows the default locale.
            return if (value == l.toDouble()) l.toString() else String.format("%.1f", value)
        }
    }
}
