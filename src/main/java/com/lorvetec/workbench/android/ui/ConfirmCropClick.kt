/*
 * Handles the confirm tap on the crop screen. It takes the current bitmap and marks processing as
 * started. It then launches a coroutine that runs CropAndSelectLambda, and that lambda clears the
 * flag again once cropping finishes.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmCropClick(
    private val scope: CoroutineScope,
    private val bitmapDelegate: MutableState<Bitmap?>,
    private val processingDelegate: MutableState<Boolean>,
    private val source: File,
    private val onSelect: (File) -> Unit,
    private val context: Context,
    private val cropSizeDelegate: MutableState<IntSize>,
    private val scaleDelegate: MutableState<Float>,
    private val offsetDelegate: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        // With no bitmap the tap does nothing, and the processing flag is left unchanged.
        val selectedBitmap = readBitmap(bitmapDelegate) ?: return
        writeProcessing(processingDelegate, true)
        // Only the bitmap is captured at tap time; crop size, scale and offset are read later,
        // inside this coroutine.
        scope.launch {
            CropAndSelectLambda(
                source,
                onSelect,
                context,
                selectedBitmap,
                cropSizeDelegate,
                scaleDelegate,
                offsetDelegate,
                processingDelegate,
            ).invoke(this)
        }
    }
}
