/*
 * Attaches pinch and pan handling to a pointer input scope. detectTransformGestures passes each
 * gesture to a TransformGestureCallback, which is built from the scale, bitmap, crop size and
 * offset states.
 */
package com.lorvetec.workbench.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class TransformGestureLambda(
    private val scaleDelegate: MutableState<Float>,
    private val bitmapDelegate: MutableState<Bitmap?>,
    private val cropSizeDelegate: MutableState<IntSize>,
    private val offsetDelegate: MutableState<Offset>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Suspends for as long as the pointer input runs, and calls the callback once per gesture
        // event with centroid, pan, zoom and rotation.
        scope.detectTransformGestures(
            onGesture = TransformGestureCallback(
                scaleDelegate,
                bitmapDelegate,
                cropSizeDelegate,
                offsetDelegate,
            ),
        )
    }
}
