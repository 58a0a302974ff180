/*
 * Receives Firebase Cloud Messaging events for visit tasks. A new token is sent to the backend on
 * a background coroutine, but only while a user is signed in. An incoming data message is parsed
 * into a TaskPushRoute and, when the app is not in the foreground, posted as a high-priority
 * notification whose tap reopens MainActivity with the route stored in intent extras.
 */
package com.lorvetec.workbench.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvetec.workbench.android.MainActivity
import com.lorvetec.workbench.android.R
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TaskPushMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later token updates, and
     * IO suits the session read and the network registration.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        scope.launch {
            val session = AppSession(applicationContext)
            // Only register the token for a signed-in user.
            if (session.user == null) return@launch
            // Registration failures are swallowed, so a failed upload is not retried here.
            runCatching {
                TaskPushRegistrar.registerToken(applicationContext, session.api, token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Messages whose data does not yield a route are dropped without a notification.
        val route = TaskPushRoute.from(message.data) ?: return
        if (TaskPushVisibility.isForeground()) return
        showTaskNotification(route, message.data)
    }

    private fun showTaskNotification(route: TaskPushRoute, data: Map<String, String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant; without it the
            // message is dropped silently.
            if (!granted) return
        }
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Recreating a channel with an existing id keeps the user's settings for that channel, so
        // this runs on every message.
        manager.createNotificationChannel(
            NotificationChannel(
                TASK_PUSH_CHANNEL_ID,
                "就诊任务",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "新激活的就诊任务"
            }
        )

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putTaskPushRoute(route)
        }
        // The hash of notificationId serves as both the request code and the notification id, so a
        // repeat push for the same id replaces the shown notification and, through
        // FLAG_UPDATE_CURRENT, its route extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            route.notificationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, TASK_PUSH_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(data["title"].orEmpty().ifBlank { "新的就诊任务" })
            .setContentText(data["body"].orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["body"].orEmpty()))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup("visit-task-${route.tenantId}")
            .setContentIntent(pendingIntent)
            .build()
        NotificationManagerCompat.from(this)
            .notify(route.notificationId.hashCode(), notification)
    }
}
