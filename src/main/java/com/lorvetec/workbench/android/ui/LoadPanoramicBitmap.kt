/*
 * Downloads an image through a URL connection on the IO dispatcher and decodes it into a Bitmap.
 * Connect and read each time out after 8000 ms.
 */
package com.lorvetec.workbench.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPanoramicBitmap(imageUrl: String): Bitmap = withContext(Dispatchers.IO) {
    val connection = (URL(imageUrl).openConnection()).apply {
        connectTimeout = 8000
        readTimeout = 8000
    }
    // use closes the stream even if decoding throws. A null decode result becomes an
    // IllegalStateException through error.
    connection.getInputStream().use { stream ->
        BitmapFactory.decodeStream(stream)
    } ?: error("empty bitmap")
}
