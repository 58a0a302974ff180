// Stand-in for com.google.firebase.messaging.FirebaseMessaging: a deterministic per-install token for the default app.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    /** "fcm-stub:<sender>:<installation id>"; the installation id is made once and kept in the app's preferences. */
    val token: Task<String>
        get() = Task.of {
            val prefs = app.applicationContext.getSharedPreferences(
                "com.google.firebase.messaging",
                Context.MODE_PRIVATE,
            )
            val installationId = prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("installation_id", it).apply()
            }
            "fcm-stub:${app.options.gcmSenderId.orEmpty()}:$installationId"
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
