// Stand-in for androidx.core.app.NotificationManagerCompat (from(context).notify) over android.app.NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/**
 * Offers only from and notify, far fewer than the library class.
 */
class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    companion object {
        @JvmStatic
        fun from(context: Context): NotificationManagerCompat =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
