// Stand-in for androidx.core.view.ViewCompat (getRootWindowInsets) and WindowInsetsCompat over
// android.view.WindowInsets.
package androidx.core.view

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets

object ViewCompat {
    @JvmStatic
    fun getRootWindowInsets(view: View): WindowInsetsCompat? = view.rootWindowInsets?.let(::WindowInsetsCompat)
}

class WindowInsetsCompat(private val insets: WindowInsets) {
    /** android.graphics.Insets (left/top/right/bottom) stands in for androidx.core.graphics.Insets. */
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    object Type {
        @JvmStatic
        fun navigationBars(): Int = WindowInsets.Type.navigationBars()
    }
}
