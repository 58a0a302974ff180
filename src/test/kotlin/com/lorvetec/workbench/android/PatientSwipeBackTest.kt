package com.lorvetec.workbench.android

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import composehost.ImageComposeHost
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PatientSwipeBackTest {
    private val app = AppDriver(screenHeightPx = 7000)

    @After
    fun close() = app.close()

    /** A finger drag from [fromX] to [toX] at height 600, in 10 px steps 16 ms apart. */
    private fun drag(fromX: Float, toX: Float) {
        val scene = (app.host as ImageComposeHost).scene
        fun send(type: PointerEventType, x: Float) {
            scene.sendPointerEvent(type, Offset(x, 600f), type = PointerType.Touch)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            app.host.render()
        }
        send(PointerEventType.Press, fromX)
        var x = fromX
        while (x < toX) { x = minOf(toX, x + 10f); send(PointerEventType.Move, x) }
        send(PointerEventType.Release, x)
    }

    private fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); app.host.render()
    }

    @Test
    fun swipesBackFromTheEdgeToClosePatientDetail() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Patients")
        app.click("patientCard.李明.button")
        app.waitForTag("patientDetail.dialog")

        // A drag that starts mid-page, or a short one from the edge, leaves the page open.
        drag(300f, 700f)
        settle()
        assertNotNull(app.host.nodeWithTag("patientDetail.dialog"))
        drag(4f, 150f)
        settle()
        assertNotNull(app.host.nodeWithTag("patientDetail.dialog"))

        // Past a third of the width from the edge, the page slides away and closes.
        drag(4f, 400f)
        settle()
        app.waitUntil("the detail closes") { app.host.nodeWithTag("patientDetail.dialog") == null }
        app.waitForTag("patientCard.李明.button")
    }
}
