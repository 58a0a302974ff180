/*
 * Crops off the main thread and then hands the result on. CropOutputLambda runs on the IO
 * dispatcher. Back in the caller's context, the processing flag is cleared, the source file is
 * deleted and onSelect receives the new file.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CropAndSelectLambda(
    private val source: File,
    private val onSelect: (File) -> Unit,
    private val context: Context,
    private val selectedBitmap: Bitmap,
    private val cropSizeDelegate: MutableState<IntSize>,
    private val scaleDelegate: MutableState<Float>,
    private val offsetDelegate: MutableState<Offset>,
    private val processingDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val croppedFile =
            withContext(Dispatchers.IO) {
                CropOutputLambda(
                    context = context,
                    selectedBitmap = selectedBitmap,
                    cropSizeDelegate = cropSizeDelegate,
                    scaleDelegate = scaleDelegate,
                    offsetDelegate = offsetDelegate,
                ).invoke(this)
            }
        // This line is reached only after the crop returns a file, so the flag stays set for the
        // whole IO step.
        writeProcessing(processingDelegate, false)
        source.delete()
        // The source file has already been deleted at this point, so onSelect can rely only on
        // croppedFile.
        onSelect(croppedFile)
    }
}
