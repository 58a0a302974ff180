// Stand-in for androidx.activity.compose.setContent: hosts the composition in composehost.ComposeHost.
@file:JvmName("ComponentActivityKt")
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import composehost.ComposeHost

/** Same signature as the real androidx.activity.compose.setContent. */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    (composeHostOrNull as? AutoCloseable)?.close()
    // Like the real ComposeView, this view is the activity's content view; the composition gets it as LocalView.
    val view = FrameLayout(this)
    setContentView(view)
    composeHostOrNull = ComposeHost.create(this, view, content)
}
