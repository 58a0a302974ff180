// Stand-in for an Android window in window mode: a real Compose desktop ComposeWindow (needs a DISPLAY, e.g. Xvfb).
@file:OptIn(androidx.compose.runtime.tooling.ComposeToolingApi::class)
package composehost

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsNode
import org.jetbrains.skia.Image
import java.awt.Dimension
import java.awt.Robot
import java.awt.event.InputEvent
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/** Real Compose desktop window (needs DISPLAY, e.g. Xvfb). Sizes are in AWT px (scale 1). */
class WindowComposeHost(w: Int, h: Int, density: Float, content: @Composable () -> Unit) : ComposeHost {
    lateinit var window: ComposeWindow
        private set

    init {
        onEdt {
            window = ComposeWindow()
            window.title = "compose-host"
            window.size = Dimension(w, h)
            window.setLocation(0, 0)
            window.setContent { content() }
            window.isVisible = true
        }
    }

    override fun <T> onUi(block: () -> T): T = onEdt(block)

    private fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(block) }
        return r!!.getOrThrow()
    }

    override fun render(): Image {
        val img = onEdt { window.captureContentToImage() }
        val bos = ByteArrayOutputStream()
        ImageIO.write(img, "png", bos)
        return Image.makeFromEncoded(bos.toByteArray())
    }

    override fun click(x: Float, y: Float) {
        val loc = onEdt { window.contentPane.locationOnScreen }
        val robot = Robot()
        robot.mouseMove(loc.x + x.toInt(), loc.y + y.toInt())
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        robot.waitForIdle()
    }

    override fun rootNodes(): List<SemanticsNode> =
        onEdt { window.semanticsOwners.map { it.unmergedRootSemanticsNode } }

    override fun close() = onEdt { window.dispose() }
}
