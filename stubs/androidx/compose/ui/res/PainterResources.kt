// Stand-in for Android's painterResource(id: Int): reads the drawable's bytes through Android resources and decodes
// them with Skia.
@file:JvmName("PainterResources_androidKt")
package androidx.compose.ui.res

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

private val decoded = HashMap<Int, ImageBitmap>()

/** Bitmap drawables only (PNG, JPEG, WebP); each id is decoded once per process. */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        BitmapPainter(synchronized(decoded) { decoded.getOrPut(id) { decode(resources, id) } })
    }
}

private fun decode(resources: Resources, id: Int): ImageBitmap {
    val bytes = resources.openRawResource(id).use { it.readBytes() }
    val image = runCatching { Image.makeFromEncoded(bytes) }.getOrElse {
        throw IllegalArgumentException("Drawable ${resources.getResourceName(id)} is not a bitmap Skia can decode", it)
    }
    return image.toComposeImageBitmap()
}
