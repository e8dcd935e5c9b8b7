/*
 * Posts the app's alert, all-clear and forecast notifications on one high-importance channel that
 * the constructor registers. onForecastChange turns a chance transition into a forecast post or a
 * cancellation through Forecast.crossing. The two show methods take default texts from
 * PreferencesManager and skip posting when the "alerts" flag in "dvizhuha_prefs" is false or
 * notifications are disabled. Each kind uses its own fixed id, so a new post replaces the previous
 * one of that kind.
 */
package com.GalneVo.dvizhuhadetector.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.GalneVo.dvizhuhadetector.MainActivity
import com.GalneVo.dvizhuhadetector.R
import com.GalneVo.dvizhuhadetector.data.PreferencesManager

class NotificationHelper(private val context: Context) {
    /**
     * Must stay above the init block: Kotlin runs property initializers and init blocks in
     * declaration order, so createNotificationChannel would otherwise see this field unset.
     */
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        createNotificationChannel()
    }

    private val store = PreferencesManager(context)

    /** Создание канала уведомлений. */
    private fun createNotificationChannel() {
        val name = "Уведомления о Движухе"
        val descriptionText = "Канал для экстренных уведомлений о начавшейся и завершившейся движухе"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            enableVibration(true)
        }
        // Registering an existing id again adds no second channel; Android keeps the user's
        // importance setting and updates only name and description.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Реагирует на смену шанса: при переходе через порог градации (см. [Forecast.crossing])
     * присылает уведомление [Forecast.title]/[Forecast.message]; если шанс опустился
     * до 50 и ниже, достиг 100 или упал с 90 и выше ниже 90 — убирает уведомление прогноза.
     */
    fun onForecastChange(previous: Int, current: Int) {
        val event = Forecast.crossing(previous, current)
        if (event != null) {
            showDvizhuhaAlertNotification(
                message = event.message,
                title = event.title,
                noticeId = FORECAST_ID,
            )
        } else if (current <= 50 || current == 100 || (previous >= 90 && current < 90)) {
            notificationManager.cancel(FORECAST_ID)
        }
    }

    /** Уведомление о движухе (по умолчанию — текст и заголовок из настроек). */
    fun showDvizhuhaAlertNotification(
        message: String = store.body.takeIf { it.isNotBlank() } ?: DEFAULT_DVIZHUHA_BODY,
        title: String = store.notificationTitle.takeIf { it.isNotBlank() } ?: DEFAULT_DVIZHUHA_TITLE,
        noticeId: Int = NOTIFICATION_ID_ALERT,
    ) {
        // Default arguments are evaluated on each call, so a missing or blank saved body or title
        // falls back to the constants, and default calls all share id 1001.
        val prefs = context.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE)
        // A missing "alerts" key counts as enabled; only an explicit false suppresses the post.
        if (!prefs.getBoolean("alerts", true)) return

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 here and 1 in showOtboyNotification keep the two PendingIntents distinct;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radar)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(noticeId, builder.build())
        }
    }

    /** Уведомление об отбое движухи. */
    fun showOtboyNotification() {
        val prefs = context.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("alerts", true)) return

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Title and body fall back separately, so a saved title with a blank body shows that title
        // over DEFAULT_OTBOY_BODY; the body feeds both the short and expanded text.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radar)
            .setContentTitle(store.notificationTitle.takeIf { it.isNotBlank() } ?: DEFAULT_OTBOY_TITLE)
            .setContentText(store.body.takeIf { it.isNotBlank() } ?: DEFAULT_OTBOY_BODY)
            .setStyle(NotificationCompat.BigTextStyle().bigText(store.body.takeIf { it.isNotBlank() } ?: DEFAULT_OTBOY_BODY))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID_OTBOY, builder.build())
        }
    }

    companion object {
        private const val CHANNEL_ID = "dvizhuha_alerts"
        /**
         * Distinct ids let an alert, an all-clear and a forecast be visible together.
         */
        private const val NOTIFICATION_ID_ALERT = 1001
        private const val NOTIFICATION_ID_OTBOY = 1002
        private const val FORECAST_ID = 1003

        private const val DEFAULT_DVIZHUHA_BODY = "В городе Краснодар началась движуха. Всем в укрытие!"
        private const val DEFAULT_DVIZHUHA_TITLE = "ДВИЖУХА!!!"
        private const val DEFAULT_OTBOY_TITLE = "ОТБОЙ ДВИЖУХИ!"
        private const val DEFAULT_OTBOY_BODY = "В городе Краснодар кончился движ. Всё спокойно!"
    }
}
