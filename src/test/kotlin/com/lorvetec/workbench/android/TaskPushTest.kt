/*
 * Checks how TaskPushMessagingService handles new tokens and task messages. A token is registered
 * on the backend only after sign-in. A task push posts a notification only while the app is in the
 * background. Tapping that notification opens the Tasks module once. Intents go straight to the
 * service through Robolectric. The route the service leaves in TaskPushRouteStore is read to show
 * when it is consumed.
 */
package com.lorvetec.workbench.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.lorvetec.workbench.android.push.TaskPushMessagingService
import com.lorvetec.workbench.android.push.TaskPushRouteStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskPushTest {
    private val app = AppDriver()
    /**
     * The Robolectric application, used to grant permissions and to reach the NotificationManager
     * shadow.
     */
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun close() = app.close()

    // Delivers an intent to the service the way the push service does.
    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        // Each pair becomes a string extra on an intent with the given action.
        val intent = Intent(action).apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        // Creates the service and runs one onStartCommand with flags 0 and start id 1, so the
        // intent is handled synchronously before deliver returns.
        Robolectric.buildService(TaskPushMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun registersANewTokenOnlyForASignedInUser() {
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token" to "token-signed-out")
        // No event shows that the signed-out token was ignored. A fixed pause gives any stray
        // registration time to reach the backend before the later single() check.
        Thread.sleep(500)
        app.signIn("13800000002", "Front1234")
        app.waitForTag("root.menu.button")
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token" to "token-signed-in")
        app.waitUntil("the device to be registered") {
            app.state { pushDevices.values.any { it.pushToken == "token-signed-in" } }
        }
        // single() also proves the signed-out token never produced a second device.
        val device = app.state { pushDevices.values.single() }
        assertEquals("token-signed-in", device.pushToken)
        assertEquals(app.state { staff.first { it.phone == "13800000002" }.id }, device.staffId)
    }

    /**
     * The data fields of one task push, spread with * into deliver so each pair becomes an extra.
     */
    private val task = arrayOf(
        "action" to "open_task_card", "notificationId" to "n-1", "tenantId" to "t-1", "taskId" to "task-1",
        "medicalRecordNo" to "MR-001", "title" to "新的就诊任务", "body" to "张三已到诊",
    )
    /**
     * A getter, so each read takes the current shadow of the system NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test
    fun notifiesAPushedTaskOnlyInTheBackground() {
        // The notification permission is granted first, so only the foreground state decides
        // whether anything is posted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver("com.google.firebase.MESSAGING_EVENT", *task)
        assertTrue("no notification in the foreground", notifications.allNotifications.isEmpty())
        // After backgrounding, the same push must post exactly one notification on the arrivals
        // channel.
        app.background()
        deliver("com.google.firebase.MESSAGING_EVENT", *task)
        val shown = notifications.allNotifications.single()
        assertEquals("visit_task_arrivals", shown.channelId)
        assertEquals("张三已到诊", shown.extras.getString("android.text"))
    }

    @Test
    fun tappingTheNotificationOpensTheTasksModule() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signIn("13800000002", "Front1234")
        app.waitForTag("root.menu.button")
        app.background()
        deliver("com.google.firebase.MESSAGING_EVENT", *task)
        // Starts the app with the intent saved in the notification's PendingIntent, as a tap
        // would.
        app.open(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        // The route is set before the UI opens the module. It is cleared once the pushed card has
        // been shown.
        assertEquals("task-1", TaskPushRouteStore.route.value?.taskId)
        app.waitForText("待办任务")
        // The Tasks module shows the pushed task's card at the top of its list.
        app.waitForTag("todo.pushed.task-1")
        // Opened, the route is consumed, so a later start doesn't open it again.
        assertNull(TaskPushRouteStore.route.value)
    }

    @Test
    fun aRotationDoesNotOpenAConsumedTaskPushAgain() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signIn("13800000002", "Front1234")
        app.waitForTag("root.menu.button")
        app.background()
        deliver("com.google.firebase.MESSAGING_EVENT", *task)
        // The app was closed meanwhile: the tap starts it with the notification's intent.
        app.restart(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        app.waitForTag("todo.pushed.task-1")
        assertNull(TaskPushRouteStore.route.value)
        // The recreated activity gets the same intent, whose route was already opened.
        app.recreate()
        assertNull(TaskPushRouteStore.route.value)
    }
}
