// Stand-in for coil.compose.AsyncImage and AsyncImagePainter (coil 2.x shape): loads the model off the main thread and
// decodes it with Skia.
package coil.compose

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image as SkiaImage
import java.io.File
import java.io.IOException

/** Draws whatever its [state] holds: the placeholder while loading, the image, or the error painter. */
class AsyncImagePainter internal constructor(val request: ImageRequest, initial: State) : Painter() {
    sealed class State {
        abstract val painter: Painter?

        object Empty : State() {
            override val painter: Painter? get() = null
        }
        data class Loading(override val painter: Painter?) : State()
        data class Success(override val painter: Painter, val result: SuccessResult) : State()
        data class Error(override val painter: Painter?, val result: ErrorResult) : State()
    }

    var state: State by mutableStateOf(initial)
        internal set

    private var alpha = DefaultAlpha
    private var colorFilter: ColorFilter? = null

    override val intrinsicSize: Size get() = state.painter?.intrinsicSize ?: Size.Unspecified

    override fun DrawScope.onDraw() {
        state.painter?.let { with(it) { draw(size, alpha, colorFilter) } }
    }

    override fun applyAlpha(alpha: Float): Boolean { this.alpha = alpha; return true }
    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean { this.colorFilter = colorFilter; return true }
}

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    error: Painter? = null,
    fallback: Painter? = error,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    val painter = rememberAsyncImagePainter(
        model,
        placeholder,
        error,
        fallback,
        onLoading,
        onSuccess,
        onError,
        filterQuality,
    )
    Image(painter, contentDescription, modifier, alignment, contentScale, alpha, colorFilter)
}

/** One painter per data; the load runs in a LaunchedEffect, fetching and decoding on Dispatchers.IO. */
@Composable
internal fun rememberAsyncImagePainter(
    model: Any?,
    placeholder: Painter?,
    error: Painter?,
    fallback: Painter?,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)?,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)?,
    onError: ((AsyncImagePainter.State.Error) -> Unit)?,
    filterQuality: FilterQuality,
): AsyncImagePainter {
    val request = model as? ImageRequest ?: ImageRequest.Builder(LocalContext.current).data(model).build()
    val onState by rememberUpdatedState<(AsyncImagePainter.State) -> Unit> { state ->
        when (state) {
            is AsyncImagePainter.State.Loading -> onLoading?.invoke(state)
            is AsyncImagePainter.State.Success -> onSuccess?.invoke(state)
            is AsyncImagePainter.State.Error -> onError?.invoke(state)
            AsyncImagePainter.State.Empty -> Unit
        }
    }
    // The request's crossfade flag is never read, so a loaded image appears at once, unlike Coil,
    // which fades it in when crossfade is enabled.
    val painter = remember(request.data) {
        val data = request.data
        val cached = data?.let(ImageFetcher::cached)
        AsyncImagePainter(
            request,
            when {
                // Null data yields the fallback painter with a NullPointerException, where Coil
                // reports a NullRequestDataException.
                data == null -> AsyncImagePainter.State.Error(
                    fallback,
                    ErrorResult(request, NullPointerException("The request's data is null.")),
                )
                cached != null -> AsyncImagePainter.State.Success(
                    BitmapPainter(cached, filterQuality = filterQuality),
                    SuccessResult(request),
                )
                else -> AsyncImagePainter.State.Loading(placeholder)
            },
        )
    }
    LaunchedEffect(painter) {
        val state = painter.state
        if (state !is AsyncImagePainter.State.Loading) return@LaunchedEffect onState(state)
        onState(state)
        val loaded = withContext(Dispatchers.IO) { runCatching { ImageFetcher.load(request.context, request.data!!) } }
        painter.state = loaded.fold(
            {
                AsyncImagePainter.State.Success(
                    BitmapPainter(it, filterQuality = filterQuality),
                    SuccessResult(request),
                )
            },
            { AsyncImagePainter.State.Error(error, ErrorResult(request, it)) },
        )
        onState(painter.state)
    }
    return painter
}

/**
 * Fetches the model's bytes (http(s) through okhttp, content/file uris through the ContentResolver, files) and decodes
 * them with Skia.
 */
internal object ImageFetcher {
    private val client by lazy { OkHttpClient() }
    /**
     * The cache holds the 64 most recently used bitmaps, counted by entry, and nothing goes to
     * disk, unlike Coil, which sizes its memory cache in bytes and keeps network images in a disk
     * cache.
     */
    private val memory = object : LinkedHashMap<String, ImageBitmap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > 64
    }

    private fun key(data: Any) = if (data is ByteArray) "bytes:" + data.contentHashCode() else data.toString()

    fun cached(data: Any): ImageBitmap? = synchronized(memory) { memory[key(data)] }

    fun load(context: Context, data: Any): ImageBitmap {
        // A drawable id is read as raw resource bytes, so a vector or other XML drawable fails to
        // decode, unlike Coil, which loads any drawable.
        val bytes = when (data) {
            is ByteArray -> data
            is File -> data.readBytes()
            is Uri -> readUri(context, data)
            is Int -> context.resources.openRawResource(data).use { it.readBytes() }
            is String -> when {
                data.startsWith("http://") || data.startsWith("https://") -> http(data)
                data.startsWith("content:") || data.startsWith("file:") || data.startsWith("android.resource:") ->
                    readUri(context, Uri.parse(data))
                else -> File(data).readBytes()
            }
            else -> throw IllegalArgumentException("Unsupported image model ${data::class.java.name}")
        }
        // The image is decoded at full size, unlike Coil, which samples it down to the size the
        // layout resolves.
        val bitmap = SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
        synchronized(memory) { memory[key(data)] = bitmap }
        return bitmap
    }

    private fun http(
        url: String,
    ): ByteArray = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
        response.body?.bytes() ?: throw IOException("Empty body for $url")
    }

    private fun readUri(context: Context, uri: Uri): ByteArray =
        if (uri.scheme == "file") File(requireNotNull(uri.path)).readBytes()
        else context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Cannot open $uri")
}
