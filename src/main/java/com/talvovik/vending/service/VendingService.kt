/*
 * Runs as a sticky foreground service that brings up VendingRuntime and keeps the process alive.
 * onCreate initializes the runtime first, then goes to the foreground, then hands cold-start order
 * recovery to the runtime's io executor so the main thread is not blocked. The recovery guard
 * lives in the companion object, so it resets only when the process restarts, not when the service
 * is recreated. start picks startForegroundService or startService by API level.
 */
package com.talvovik.vending.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.talvovik.vending.R
import com.talvovik.vending.core.runtime.VendingRuntime
import java.util.concurrent.atomic.AtomicBoolean

/** 前台常驻服务：启动运行时，进程冷启动时把在途订单转人工复核（每进程一次）。 */
class VendingService : Service() {

    override fun onCreate() {
        super.onCreate()
        // Must come first, because both io and orderRecovery below are read from VendingRuntime.
        VendingRuntime.init(applicationContext)
        // On API 26+ a service started through startForegroundService has to call startForeground
        // promptly, or the system stops it with an error.
        startForeground(NOTIFICATION_ID, notification())
        // compareAndSet flips false to true only once. A service recreated in the same process
        // therefore skips recovery, while a new process starts again from false.
        if (recovered.compareAndSet(false, true)) {
            VendingRuntime.io.execute {
                // runCatching keeps a recovery exception from escaping onto the io thread; it is
                // logged instead.
                runCatching { VendingRuntime.orderRecovery.recoverOnColdStart() }
                    .onSuccess { if (it.count > 0) Log.w(TAG, "冷启动：${it.count} 笔在途订单转人工复核") }
                    .onFailure { Log.e(TAG, "冷启动订单恢复失败", it) }
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, calling
     * onStartCommand again with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    private fun notification(): Notification {
        // Notification channels exist only from API 26. Creating one with an existing ID again
        // does not duplicate it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_core_name), NotificationManager.IMPORTANCE_LOW)
            channel.description = getString(R.string.channel_core_desc)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.service_running))
            .setContentText(getString(R.string.service_running_desc))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "VendingService"
        private const val CHANNEL_ID = "vem_core"
        private const val NOTIFICATION_ID = 1

        /** Recovery runs once per process, however often the service is created. */
        private val recovered = AtomicBoolean(false)

        fun start(context: Context) {
            val intent = Intent(context, VendingService::class.java)
            // From API 26 this pairs with the startForeground call in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
