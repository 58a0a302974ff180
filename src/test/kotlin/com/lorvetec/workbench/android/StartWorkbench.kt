package com.lorvetec.workbench.android

import android.os.Looper
import composehost.ComposeHost
import composehost.WindowComposeHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.StandInBackend

/**
 * The start (README): the stand-in backend on 127.0.0.1 and the app in a window, until the window is closed.
 * Run by name only: mvn test -Dtest=StartWorkbench -Dcomposehost.mode=window
 */
@RunWith(RobolectricTestRunner::class)
class StartWorkbench {
    @Test
    fun run() {
        val port = System.getProperty("hopu.standin.port", "8787").toInt()
        val backend = StandInBackend().start(port)
        System.setProperty("hopu.api.baseUrl", backend.baseUrl)
        println("Stand-in backend at ${backend.baseUrl}. Sign in with 13800000001 / Admin1234 (管理员), 13800000007 / Multi1234 (two clinics); the README lists the others.")
        // ComposeWindow needs Main on the Swing thread; Android's main looper is run from here.
        Dispatchers.setMain(Dispatchers.Swing)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = (ComposeHost.of(activity) as WindowComposeHost).window
        while (window.isDisplayable && window.isVisible) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(16)
        }
        backend.shutdown()
    }
}
