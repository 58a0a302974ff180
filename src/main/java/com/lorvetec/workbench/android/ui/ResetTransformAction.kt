/*
 * Turns the shown bitmap a quarter turn and puts zoom and pan back to their starting values.
 */
package com.lorvetec.workbench.android.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetTransformAction(
    private val bitmapDelegate: MutableState<Bitmap?>,
    private val scaleDelegate: MutableState<Float>,
    private val offsetDelegate: MutableState<Offset>,
) : () -> Unit {
    // Rotates the photo a quarter turn clockwise and resets zoom and pan.
    override fun invoke() {
        // If the bitmap is null it stays null, and no rotation is done.
        writeBitmap(bitmapDelegate, readBitmap(bitmapDelegate)?.let { rotateBitmapClockwise(it) })
        // Scale 1 and zero offset drop the pan and zoom that were chosen for the old orientation.
        writeScale(scaleDelegate, 1f)
        writeOffset(offsetDelegate, Offset.Zero)
    }
}
