/*
 * Gives a short quality hint for a photo file: size is checked first from the header bounds alone,
 * then darkness from a small downsampled decode averaged as luma. Null means neither applies or
 * the brightness couldn't be measured.
 */
package com.lorvetec.workbench.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/** 照片质量轻提示 ——画面过小或过暗时返回提示文案。 */
object IntraoralPhotoQuality {
    const val MIN_PIXEL_WIDTH: kotlin.Int = 640
    const val MIN_PIXEL_HEIGHT: kotlin.Int = 480

    fun hint(file: File): String? = when {
        isTooSmall(file) -> "画面偏小"
        averageBrightness(file)?.let { it < 45.0 } == true -> "偏暗"
        else -> null
    }

    fun isTooSmall(file: File): Boolean {
        // inJustDecodeBounds reads only the dimensions; if decoding fails outWidth is -1, which
        // counts as too small.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        return bounds.outWidth < MIN_PIXEL_WIDTH || bounds.outHeight < MIN_PIXEL_HEIGHT
    }

    fun averageBrightness(file: File): Double? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Smallest power-of-two downsampling that brings the long side to at most 240 px
        var sampleSize = 1
        // Example: 4000x3000 doubles sampleSize through 2, 4, 8 and 16 and stops at 32, giving a
        // long side of 125.
        while (maxOf(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > 240) {
            sampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: return null
        return try {
            averageBrightness(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    internal fun averageBrightness(bitmap: Bitmap): Double {
        var sum = 0.0
        var samples = 0
        for (y in 0 until bitmap.height step 2) {
            for (x in 0 until bitmap.width step 2) {
                val color = bitmap.getPixel(x, y)
                val red = (color shr 16) and 0xFF
                val green = (color shr 8) and 0xFF
                val blue = color and 0xFF
                // Rec. 601 luma weights give 0 to 255 per pixel; hint treats an average below 45
                // as dark.
                sum += 0.299 * red + 0.587 * green + 0.114 * blue
                samples += 1
            }
        }
        // An empty bitmap would otherwise divide by zero; it yields 0 instead.
        return sum / samples.coerceAtLeast(1)
    }
}
