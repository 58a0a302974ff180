// Stand-in for coil.request.ImageRequest (Builder(context).data(..).crossfade(..).build()) and its success/error
// results.
package coil.request

import android.content.Context

class ImageRequest private constructor(val context: Context, val data: Any?, val crossfade: Boolean) {
    class Builder(private val context: Context) {
        private var data: Any? = null
        private var crossfade = false

        /**
         * A URL (http/https, file, content) or path String, an android.net.Uri, a java.io.File, a ByteArray or a
         * drawable id.
         */
        fun data(data: Any?): Builder = apply { this.data = data }
        fun crossfade(enable: Boolean): Builder = apply { crossfade = enable }
        fun build(): ImageRequest = ImageRequest(context, data, crossfade)
    }
}

class SuccessResult(val request: ImageRequest)

class ErrorResult(val request: ImageRequest, val throwable: Throwable)
