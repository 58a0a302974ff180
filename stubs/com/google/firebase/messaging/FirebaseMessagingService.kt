// Stand-in for com.google.firebase.messaging.FirebaseMessagingService and RemoteMessage: a Service that turns messaging
// intents into callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/** The data payload of a push message; built from the intent extras that carry it. */
class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { key ->
                !key.startsWith("google.") && !key.startsWith("gcm.") && key != "from" && key != "collapse_key"
            }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
}

/**
 * Started with action com.google.firebase.MESSAGING_EVENT (extras = the data payload) it calls onMessageReceived;
 * with com.google.firebase.messaging.NEW_TOKEN (extra "token") it calls onNewToken.
 */
open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let(::onNewToken)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
