/*
 * Graphics-layer block that slides a layer by the drawer offset and adds rounded clipping and a
 * shadow as the drawer opens.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class DrawerLayerStyle(
    private val drawerOffset: Float,
    private val drawerProgress: Float,
    private val density: Density,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = drawerOffset
        graphicsLayer.shape = RoundedCornerShape(Dp(26f))
        // Clipping turns on just above zero progress, so a fully closed layer draws unclipped.
        graphicsLayer.clip = drawerProgress > 0.001f
        // The shadow grows linearly with progress: at 0.5 it is half of 18dp in pixels.
        graphicsLayer.shadowElevation = with(density) { Dp(18f).toPx() } * drawerProgress
    }
}
