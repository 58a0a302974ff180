/*
 * Marks the drawer as being dragged when a horizontal drag begins. The touch position is ignored.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val isDrawerDragging: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isDrawerDragging.value = true
    }
}
