// Stand-in for Android's ComposeView host: hosts an activity's composition offscreen (ImageComposeScene) or in a
// ComposeWindow, with test helpers.
package composehost

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Hosts a composition for a stand-in ComponentActivity.
 * Mode "image" (default): offscreen ImageComposeScene; mode "window": real ComposeWindow (needs a DISPLAY).
 */
interface ComposeHost : AutoCloseable {
    /** Runs pending recompositions/layout/draw, returns a snapshot of the screen. */
    fun render(): Image
    fun savePng(file: File) {
        val data = render().encodeToData(EncodedImageFormat.PNG) ?: error("PNG encode failed")
        file.parentFile?.mkdirs()
        file.writeBytes(data.bytes)
    }
    fun click(x: Float, y: Float)
    fun rootNodes(): List<SemanticsNode>
    /** Runs [block] on the composition's UI thread (the AWT thread in window mode). */
    fun <T> onUi(block: () -> T): T = block()

    fun allNodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        rootNodes().forEach(::walk)
        return out
    }
    /** Visible texts, including the contents of text fields. */
    fun texts(): List<String> = allNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
    fun boundsOfText(text: String): Rect? = allNodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }?.boundsInWindow
    /** Pointer click at the centre of the node showing [text]. */
    fun clickText(text: String) {
        render()
        val b = boundsOfText(text) ?: error("no node with text '$text'; have ${texts()}")
        click(b.center.x, b.center.y)
    }
    /** Click through semantics (OnClick action) instead of pointer input. */
    fun semanticsClick(text: String): Boolean {
        render()
        val node = allNodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        return performClick(node)
    }

    fun tags(): List<String> = allNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
    fun nodeWithTag(tag: String): SemanticsNode? =
        allNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    private fun requireTag(tag: String): SemanticsNode {
        render()
        return nodeWithTag(tag) ?: error("no node with testTag '$tag'; have ${tags()}")
    }
    /** Pointer click at the centre of the node tagged [tag]. */
    fun clickTag(tag: String) {
        val b = requireTag(tag).boundsInWindow
        click(b.center.x, b.center.y)
    }
    /** OnClick action of the node tagged [tag] (or its nearest clickable ancestor). */
    fun semanticsClickTag(tag: String): Boolean = performClick(requireTag(tag))

    private fun performClick(node: SemanticsNode?): Boolean {
        var cur = node
        while (cur != null && cur.config.getOrNull(SemanticsActions.OnClick) == null) cur = cur.parent
        val action = cur?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return false
        return onUi { action() }
    }

    /** Replaces the text of the text field tagged [tag] (the node itself or a descendant), as typing would. */
    fun setText(tag: String, text: String) {
        fun field(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.SetText) != null) n else n.children.firstNotNullOfOrNull(::field)
        val node = field(requireTag(tag)) ?: error("node tagged '$tag' holds no text field")
        onUi {
            node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
            node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        }
    }
    /** Types [text] at the cursor of the focused text field. */
    fun typeText(text: String) {
        render()
        val node = allNodes().firstOrNull {
            it.config.getOrNull(SemanticsProperties.Focused) == true &&
                it.config.getOrNull(SemanticsActions.SetText) != null
        } ?: error("no focused text field")
        onUi {
            val insert = node.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
            if (insert != null) insert(AnnotatedString(text))
            else node.config[SemanticsActions.SetText].action?.invoke(
                AnnotatedString(node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() + text),
            )
        }
    }

    companion object {
        var widthPx = 720
        var heightPx = 1280
        var density = 2f

        /** [view] is the activity's content view, provided as LocalView (its context is the activity). */
        fun create(activity: Activity, view: View, content: @Composable () -> Unit): ComposeHost {
            val wrapped: @Composable () -> Unit = {
                val locals = listOfNotNull(
                    LocalContext provides activity,
                    LocalView provides view,
                    (activity as? LifecycleOwner)?.let { LocalLifecycleOwner provides it },
                )
                CompositionLocalProvider(*locals.toTypedArray()) { content() }
            }
            return when (System.getProperty("composehost.mode", "image")) {
                "window" -> WindowComposeHost(widthPx, heightPx, density, wrapped)
                else -> ImageComposeHost(widthPx, heightPx, Density(density), Dispatchers.Main, wrapped)
            }
        }

        fun of(activity: ComponentActivity): ComposeHost =
            activity.composeHostOrNull as? ComposeHost ?: error("setContent was not called")
    }
}

class ImageComposeHost(
    w: Int, h: Int, density: Density, context: CoroutineContext, content: @Composable () -> Unit,
) : ComposeHost {
    init { AwtTasksOnMainLooper.install() }

    val scene = ImageComposeScene(w, h, density, context, content)

    /** Frame time follows Robolectric's (or Android's) uptime clock. */
    private fun frameNanos() = SystemClock.uptimeMillis() * 1_000_000L

    override fun render(): Image = scene.render(frameNanos())

    override fun click(x: Float, y: Float) {
        val p = Offset(x, y)
        scene.sendPointerEvent(PointerEventType.Move, p)
        scene.sendPointerEvent(PointerEventType.Press, p)
        scene.sendPointerEvent(PointerEventType.Release, p)
    }

    override fun rootNodes(): List<SemanticsNode> = scene.semanticsOwners.map { it.unmergedRootSemanticsNode }

    override fun close() = scene.close()
}

/**
 * Compose on the desktop posts some of its layout work (the RectManager's delayed callbacks) to skiko's Swing
 * dispatcher, the AWT event thread, while this host composes on Android's main thread; run there, it races the
 * layout pass. As on Android, where that work goes to the view's handler, the AWT thread's tasks are handed to
 * the main looper.
 */
private object AwtTasksOnMainLooper : EventQueue() {
    fun install() {
        val queue = Toolkit.getDefaultToolkit().systemEventQueue
        if (queue.javaClass.name != javaClass.name) queue.push(this)
    }

    override fun dispatchEvent(event: AWTEvent) {
        if (event is InvocationEvent) Handler(Looper.getMainLooper()).post(event::dispatch)
        else super.dispatchEvent(event)
    }
}
