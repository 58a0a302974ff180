/*
 * Clears the dragging flag when a drag is cancelled, leaving the drawer's open or closed state
 * unchanged.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    private val isDrawerDragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isDrawerDragging.value = false
    }
}
