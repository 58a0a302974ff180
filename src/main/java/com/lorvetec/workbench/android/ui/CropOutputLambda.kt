/*
 * Reads the crop size, scale and offset states at call time and passes them, with the bitmap, to
 * cropReviewedPhoto. That call writes into the app cache directory and returns the resulting file.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class CropOutputLambda(
    private val context: Context,
    private val selectedBitmap: Bitmap,
    private val cropSizeDelegate: MutableState<IntSize>,
    private val scaleDelegate: MutableState<Float>,
    private val offsetDelegate: MutableState<Offset>,
) {
    /**
     * Runs inside the IO block of CropAndSelectLambda, so these states are read off the main
     * thread.
     */
    suspend operator fun invoke(scope: CoroutineScope): File =
        cropReviewedPhoto(
            outputDirectory = context.cacheDir,
            source = selectedBitmap,
            cropSize = readCropSize(cropSizeDelegate),
            scale = readScale(scaleDelegate),
            offset = readOffset(offsetDelegate),
        )
}
