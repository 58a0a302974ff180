/*
 * Parallax shift for a layer: it moves left by 60dp times the unopened fraction, so progress 0
 * gives -60dp, 0.5 gives -30dp and 1 gives none.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class DrawerLayerTranslation(
    private val density: Density,
    private val drawerProgress: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = with(density) { Dp(-60f).toPx() } * (1f - drawerProgress)
    }
}
