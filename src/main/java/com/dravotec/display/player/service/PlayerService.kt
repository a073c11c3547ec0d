package com.dravotec.display.player.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dravotec.display.player.MainActivity
import com.dravotec.display.player.util.Logger

/**
 * Foreground service that keeps the player's process alive. Once a minute it checks
 * [ActivityWatch] and, when the player is not visible, brings [MainActivity] back to the front.
 */
class PlayerService : Service() {

    private val logger = Logger("PlayerService")
    private val handler = Handler(Looper.getMainLooper())

    private val watchdog = object : Runnable {
        override fun run() {
            if (!ActivityWatch.isVisible()) {
                logger.info("Player not visible — bringing it back to the front")
                val launch = Intent(this@PlayerService, MainActivity::class.java).apply {
                    // A service has no task of its own, so NEW_TASK is required; CLEAR_TOP clears
                    // anything stacked above an existing MainActivity (same as BootReceiver).
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(launch)
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Posted once here rather than in onStartCommand, which runs again on every start() call.
        handler.postDelayed(watchdog, CHECK_INTERVAL_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService call must be answered with startForeground, so it runs on
        // each start, not only the first. A refused foreground start (e.g. a background restart on
        // API 31+) is logged instead of crashing the player's process.
        runCatching { goForeground() }
            .onFailure { logger.warn("startForeground: ${it.message}") }
        // Restarted by the system after the process is killed; the intent is then null.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(watchdog)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun goForeground() {
        // The compat classes skip the channel below API 26, where channels don't exist.
        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_LOW,
        ).setName("Player").build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Signage player running")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // From API 34 the type must be passed and must match the manifest's
        // foregroundServiceType; older versions take the type from the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "player"
        private const val NOTIFICATION_ID = 1
        private const val CHECK_INTERVAL_MS = 60_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PlayerService::class.java))
        }
    }
}
