/*
 * Stand-in for Firebase Cloud Messaging's service base class: a plain bound-less Service whose
 * callbacks the app overrides. Nothing delivers pushes here; a run or test calls them directly.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onDeletedMessages() {}
    open fun onMessageReceived(message: RemoteMessage) {}
}
