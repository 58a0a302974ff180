// Stand-in for androidx.core.app.NotificationCompat: Builder and BigTextStyle over android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val CATEGORY_REMINDER: String = Notification.CATEGORY_REMINDER
    @Suppress("DEPRECATION")
    const val PRIORITY_HIGH: Int = Notification.PRIORITY_HIGH

    abstract class Style {
        internal abstract val platformStyle: Notification.Style
    }

    class BigTextStyle : Style() {
        override val platformStyle = Notification.BigTextStyle()
        fun bigText(cs: CharSequence?): BigTextStyle = apply { platformStyle.bigText(cs) }
    }

    /**
     * Needs the platform's channel-taking Notification.Builder constructor (API 26), while the
     * real compat builder accepts a channel id on any API level.
     */
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        fun setStyle(style: Style?): Builder = apply { builder.setStyle(style?.platformStyle) }
        fun setCategory(category: String?): Builder = apply { builder.setCategory(category) }
        @Suppress("DEPRECATION")
        fun setPriority(pri: Int): Builder = apply { builder.setPriority(pri) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean): Builder = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setGroup(groupKey: String?): Builder = apply { builder.setGroup(groupKey) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}
