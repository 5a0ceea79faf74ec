/*
 * Opens serial transports by bus key, resolving keys through a caller-supplied map or a one-time
 * device scan. Any failure leads to null rather than an exception.
 */
package com.talvovik.vending.hardware.hal

import android.content.Context
import com.talvovik.vending.hardware.serial.SerialParity
import com.talvovik.vending.hardware.serial.SerialScanner
import com.talvovik.vending.hardware.serial.SerialTarget
import com.talvovik.vending.hardware.serial.SerialTransport
import com.talvovik.vending.hardware.serial.SerialTransports

/**
 * 通过 [SerialScanner] 按"总线键"打开物理串口。
 */
class ScannedBusOpener(
    context: Context,
    /** 外部可预先给定扫描结果，否则首次 open 时触发扫描。 */
    private val targetsOverride: Map<String, SerialTarget>? = null,
    private val parity: SerialParity = SerialParity.NONE
) : BusOpener {

    private val appContext = context.applicationContext

    /**
     * Resolved once, on first open; a scan exception leaves an empty map, so every later open
     * returns null.
     */
    private val targets: Map<String, SerialTarget> by lazy {
        targetsOverride ?: runCatching {
            SerialScanner.scan(appContext).associateBy { it.key }
        }.getOrDefault(emptyMap())
    }

    /**
     * An unknown key returns null without creating a transport.
     */
    override fun open(busKey: String): SerialTransport? {
        val target = targets[busKey] ?: return null
        return SerialTransports.create(appContext, target, parity)
    }
}
