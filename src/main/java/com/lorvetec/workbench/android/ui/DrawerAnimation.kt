/*
 * Runs one spring that moves the shared drawer offset toward the menu width when open or toward
 * zero when closed, writing every frame through DrawerOffsetSetter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// Springs the drawer to its open or closed offset unless the user is currently dragging it.
internal suspend fun animateDrawer(
    menuWidthPx: Float,
    isDrawerDragging: MutableState<Boolean>,
    drawerOffsetPx: MutableFloatState,
    isDrawerOpen: MutableState<Boolean>,
) {
    // While a drag is in progress nothing animates, so the drawer stays where the finger left it
    // until another call.
    if (!isDrawerDragging.value) {
        // The spring starts from the current offset, so a half-dragged or interrupted drawer
        // continues smoothly.
        animate(
            initialValue = drawerOffsetPx.floatValue,
            targetValue = if (isDrawerOpen.value) menuWidthPx else 0f,
            animationSpec = spring(
                dampingRatio = 0.88f,
                stiffness = 420f,
            ),
            block = DrawerOffsetSetter(drawerOffsetPx = drawerOffsetPx),
        )
    }
}
