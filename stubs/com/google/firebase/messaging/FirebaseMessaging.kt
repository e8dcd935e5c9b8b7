/*
 * Stand-in for Firebase Cloud Messaging's client (no push service can be had here): topic
 * subscriptions are kept in this process and each subscribe completes at once as a real Task.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    /** Topics this device is subscribed to. */
    val topics: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun subscribeToTopic(topic: String): Task<Void?> {
        topics += topic
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
