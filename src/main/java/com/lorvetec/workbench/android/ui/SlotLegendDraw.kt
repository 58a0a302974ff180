/*
 * Draws a legend swatch over the whole draw area. It paints a SlotFill rounded rectangle with 2.dp
 * corners, then draws a dashed SlotStroke outline with the same corners on top.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private object SlotLegendDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawRoundRect(
            color = SlotFill,
            cornerRadius = CornerRadius(drawScope.run { 2.dp.toPx() }, drawScope.run { 2.dp.toPx() }),
        )
        // Drawn after the fill so the 0.8.dp outline, with 2.dp dashes and 1.4.dp gaps, stays
        // visible above it.
        drawScope.drawRoundRect(
            color = SlotStroke,
            cornerRadius = CornerRadius(drawScope.run { 2.dp.toPx() }, drawScope.run { 2.dp.toPx() }),
            style = Stroke(
                width = drawScope.run { 0.8.dp.toPx() },
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(drawScope.run { 2.dp.toPx() }, drawScope.run { 1.4.dp.toPx() })),
            ),
        )
    }
}
