/*
 * Receives Firebase Cloud Messaging events and turns each sync trigger into a one-off
 * DvizhuhaWorker run through WorkManager; the push payload carries no data that is used. The topic
 * subscription is renewed on each new token, and its result is stored as "fcm_ready".
 */
package com.GalneVo.dvizhuhadetector.service

import android.content.Context

import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import com.GalneVo.dvizhuhadetector.worker.DvizhuhaWorker
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM: по пушу с action=sync приложение запускает синхронизацию.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Получен/обновлён токен устройства — подписываемся на тему повторно.
        subscribe(this)
    }

    override fun onDeletedMessages() {
        // Часть сообщений была удалена на сервере — синхронизируемся.
        sync()
    }

    /**
     * Messages with any other action, or with no action key, are ignored.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Пуш служит только триггером синхронизации.
        if (message.data["action"] == "sync") sync()
    }

    private fun sync() {
        val work = OneTimeWorkRequest.Builder(DvizhuhaWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(this).enqueue(work)
    }

    companion object {
        /**
         * Подписывает устройство на тему рассылки и сохраняет в настройках
         * флаг «fcm_ready» — успешна ли подписка.
         */
        fun subscribe(context: Context) {
            val prefs = context.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE)
            // The listener runs asynchronously, so fcm_ready reflects the latest completed
            // attempt; apply writes it without blocking.
            FirebaseMessaging.getInstance().subscribeToTopic("krasnodar")
                .addOnCompleteListener { task ->
                    prefs.edit().putBoolean("fcm_ready", task.isSuccessful).apply()
                }
        }
    }
}
