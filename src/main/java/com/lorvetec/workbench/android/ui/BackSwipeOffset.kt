/*
 * Maps the shared back-swipe offset to an x-only IntOffset, so the drag and its animations move
 * content horizontally and never vertically.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** 返回滑动的平移偏移：供 Modifier.offset { } 使用，按当前偏移量（取整）水平平移内容。 */
internal class BackSwipeOffset(private val backOffsetX: MutableFloatState) : (Density) -> IntOffset {
    /**
     * Density is ignored, and the pixel offset is rounded, so 12.6 becomes 13.
     */
    override fun invoke(density: Density) = IntOffset(PatientFullScreenDialogHelpers.getBackOffsetX(backOffsetX).roundToInt(), 0)
}
