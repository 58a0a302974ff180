// Stand-in for androidx.core.view.WindowCompat and WindowInsetsControllerCompat (light status bars) over
// android.view.WindowInsetsController.
package androidx.core.view

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(private val window: Window, private val view: View) {
    var isAppearanceLightStatusBars: Boolean
        get() = window.insetsController?.let { it.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS != 0 } ?: false
        set(value) {
            val apply = {
                window.insetsController?.setSystemBarsAppearance(
                    if (value) APPEARANCE_LIGHT_STATUS_BARS else 0,
                    APPEARANCE_LIGHT_STATUS_BARS,
                )
            }
            // Views belong to Android's main thread; in window mode the composition runs on the AWT thread.
            if (Looper.myLooper() == Looper.getMainLooper()) apply()
            else Handler(Looper.getMainLooper()).post { apply() }
        }
}
