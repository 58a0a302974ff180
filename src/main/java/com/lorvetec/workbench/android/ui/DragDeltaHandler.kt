/*
 * Adds each horizontal drag step to the drawer offset.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragDeltaHandler(
    private val menuWidthPx: Float,
    private val drawerOffsetPx: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Consuming the change keeps other pointer handlers from acting on this movement.
        change.consume()
        // Clamped to 0..menuWidthPx: with width 300, offset 280 and step 50, the result is 300.
        drawerOffsetPx.floatValue = (drawerOffsetPx.floatValue + dragAmount).coerceIn(0f, menuWidthPx)
    }
}
