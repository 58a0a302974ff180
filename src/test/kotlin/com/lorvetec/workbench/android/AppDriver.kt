package com.lorvetec.workbench.android

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import composehost.ComposeHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.StandInBackend

/**
 * Starts the stand-in backend and the app as Android starts it, and drives the app by its texts and tags.
 * A tall [screenHeightPx] keeps long lists composed whole.
 */
class AppDriver(screenHeightPx: Int = 1280) : AutoCloseable {
    val backend = StandInBackend().start()
    private var controller: ActivityController<MainActivity>

    init {
        ComposeHost.heightPx = screenHeightPx
        System.setProperty("hopu.api.baseUrl", backend.baseUrl)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val host: ComposeHost get() = ComposeHost.of(controller.get())
    val activity: MainActivity get() = controller.get()

    /** Closes the activity and starts the app again, as reopening it (or tapping a notification: [intent]) would. */
    fun restart(intent: android.content.Intent? = null) {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Recreates the activity with its saved state, as a rotation would. */
    fun recreate() {
        controller.recreate()
    }

    /** Sends the app to the background, as the home button would. */
    fun background() {
        controller.pause().stop()
    }

    /** Brings the app back to the front with [intent], as tapping its notification does. */
    fun open(intent: android.content.Intent) {
        controller.newIntent(intent).restart().resume()
    }

    /** Runs the main looper and renders until [done] holds; network answers arrive on other threads. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            host.render()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; texts: ${host.texts()}" }
            Thread.sleep(10)
        }
    }

    fun waitForText(text: String) = waitUntil("text '$text'") { text in host.texts() }
    fun waitForTag(tag: String) = waitUntil("tag '$tag'") { host.nodeWithTag(tag) != null }

    fun type(tag: String, text: String) {
        waitForTag(tag)
        host.setText(tag, text)
    }

    fun click(tag: String) {
        waitForTag(tag)
        check(host.semanticsClickTag(tag)) { "'$tag' is not clickable" }
    }

    fun clickText(text: String) {
        waitForText(text)
        check(host.semanticsClick(text)) { "'$text' is not clickable" }
    }

    fun isEnabled(tag: String): Boolean {
        waitForTag(tag)
        return host.nodeWithTag(tag)!!.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    fun signIn(phone: String, password: String) {
        type("login.field.请输入手机号", phone)
        type("login.field.请输入密码", password)
        click("login.submit")
    }

    fun <T> state(read: standin.backend.ClinicState.() -> T): T = synchronized(backend.state) { backend.state.read() }

    override fun close() {
        controller.pause().stop().destroy()
        backend.shutdown()
    }
}
