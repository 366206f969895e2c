package com.zendafen.mozhi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service with an ongoing low-priority notification, typed as a microphone
 * service where supported, so the mic stays usable while the app is in the background.
 */
class MicService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannel()
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android; UPDATE_CURRENT refreshes
        // any existing one with the same request code.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Start with the microphone type on API 30+; if Android refuses, stop the service
        // and report it as not running.
        return try {
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
            // Type 0 on older APIs means no declared foreground type, which those versions accept.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notif, type)
            isRunning = true
            START_STICKY
        } catch (e: Exception) {
            // The flag stays false on failure so callers never treat a refused start as a running
            // service.
            isRunning = false
            stopSelf()
            // NOT_STICKY keeps the system from restarting a service that has just failed to go
            // foreground.
            START_NOT_STICKY
        }
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once; recreating it would not change the importance a user
        // has already set.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        /** True only while Android has actually started the foreground service. */
        @Volatile var isRunning: Boolean = false
        const val CHANNEL_ID = "mozhi_ready"
        const val NOTIFICATION_ID = 7
    }
}
