/*
 * Runs a foreground service that, from onCreate, polls ServerRepository every ten seconds on an IO
 * coroutine. When the chance that a fetch replaced differs from PreferencesManager.lastChance, it
 * posts an alert through NotificationHelper if lastChance is now 100, or an all-clear if it is 0.
 * A separate low-importance channel carries the ongoing status notification passed to
 * startForeground. The coroutine scope lives from onCreate until onDestroy cancels it.
 */
package com.GalneVo.dvizhuhadetector.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.GalneVo.dvizhuhadetector.MainActivity
import com.GalneVo.dvizhuhadetector.R
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.data.ServerRepository
import com.GalneVo.dvizhuhadetector.notifications.NotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service with a loop that polls the server.
 */
class DvizhuhaForegroundService : Service() {

    private lateinit var prefs: PreferencesManager
    private lateinit var repository: ServerRepository
    private lateinit var notificationHelper: NotificationHelper

    /**
     * A failing child does not cancel the scope itself; cancelling the scope in onDestroy ends the
     * polling loop.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val FG_NOTIFICATION_ID = 9999
        private const val CHANNEL_ID = "dvizhuha_fg_channel"

        /**
         * Helper to start the service in the foreground.
         */
        fun startService(context: Context) {
            val intent = Intent(context, DvizhuhaForegroundService::class.java)
            // Android expects startForeground within a few seconds of this call, which onCreate
            // provides.
            context.startForegroundService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = PreferencesManager(this)
        repository = ServerRepository()
        notificationHelper = NotificationHelper(this)

        // The channel has to exist before a notification is posted on it, so it is created before
        // startForeground.
        createNotificationChannel()
        val notification = buildForegroundNotification()
        startForeground(FG_NOTIFICATION_ID, notification)

        // onCreate runs once per instance, so repeated start commands reach onStartCommand and add
        // no second loop.
        startPollingLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and restarts polling.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Called when a time-limited foreground service type exceeds its allowed duration;
        // stopping leads to onDestroy.
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    private fun startPollingLoop() {
        serviceScope.launch {
            while (true) {
                val oldChance = repository.fetchLatestChance(prefs)
                // A null fetch skips the comparison and waits for the next poll.
                if (oldChance != null) {
                    val newChance = prefs.lastChance
                    if (newChance != oldChance) {
                        // fetchLatestChance returns the chance from before this poll: 40 → 100 posts
                        // the alert, 30 → 0 the all-clear, 50 → 60 nothing.
                        if (newChance == 100 && oldChance < 100) {
                            notificationHelper.showDvizhuhaAlertNotification()
                        } else if (newChance == 0 && oldChance > 0) {
                            notificationHelper.showOtboyNotification()
                        }
                    }
                }
                // delay responds to cancellation, so serviceScope.cancel() stops the loop here.
                delay(10000) // Poll every 10 seconds
            }
        }
    }

    private fun createNotificationChannel() {
        val name = "Фоновый мониторинг Движухи"
        val descriptionText = "Канал постоянного отслеживания активности 24/7"
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radar)
            .setContentTitle("Детектор движухи работает")
            .setContentText("Активный мониторинг событий в Краснодаре")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }
}
