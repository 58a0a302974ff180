/*
 * Wires horizontal drag detection to the drawer's shared state. Start, cancel and end handlers set
 * the dragging flag, the delta handler moves the clamped offset, and the end handler decides open
 * or closed.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDrawerDragGestures(
    isDrawerDragging: MutableState<Boolean>,
    menuWidthPx: Float,
    drawerOffsetPx: MutableFloatState,
    isDrawerOpen: MutableState<Boolean>,
) {
    // The handlers are built once per call and share the same state objects, so offset changes
    // made during the drag are what the end handler reads.
    detectHorizontalDragGestures(
        onDragStart = DragStartHandler(isDrawerDragging),
        onDragEnd = DragEndHandler(menuWidthPx, drawerOffsetPx, isDrawerOpen, isDrawerDragging),
        onDragCancel = DragCancelHandler(isDrawerDragging),
        onHorizontalDrag = DragDeltaHandler(menuWidthPx, drawerOffsetPx),
    )
}
