/*
 * Settles the drawer when a drag finishes, choosing open or closed from where the offset stopped.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragEndHandler(
    private val menuWidthPx: Float,
    private val drawerOffsetPx: MutableFloatState,
    private val isDrawerOpen: MutableState<Boolean>,
    private val isDrawerDragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The open rule lives in drawerShouldOpenAfterRelease, and the offset itself is not reset
        // here. The dragging flag is cleared only after the open state is set.
        isDrawerOpen.value = drawerShouldOpenAfterRelease(drawerOffsetPx.floatValue, menuWidthPx)
        isDrawerDragging.value = false
    }
}
