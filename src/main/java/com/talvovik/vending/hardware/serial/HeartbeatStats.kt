/*
 * Holds heartbeat counters and the latest reply's details; the defaults (zero counts, no raw
 * value, "--" status) describe a state before any heartbeat has run.
 */
package com.talvovik.vending.hardware.serial

data class HeartbeatStats(
    val sent: Int = 0,
    val succeeded: Int = 0,
    val timedOut: Int = 0,
    val consecutiveFailures: Int = 0,
    val lastElapsedMs: Long = 0,
    val lastRaw: Int? = null,
    val lastStatusText: String = "--",
    val lastChannel: Int = 0
)
