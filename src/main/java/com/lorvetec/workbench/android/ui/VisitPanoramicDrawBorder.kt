/*
 * Draws a dashed, rounded outline as a draw-behind function. It uses a 1dp stroke in the hairline
 * colour at 42% alpha, 12dp corner radii, and 8dp dashes separated by 6dp gaps, starting at phase
 * zero. Every size is converted to pixels on each draw, so it follows the current density.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Holds no state, so one shared instance serves every draw call.
 */
private object VisitPanoramicDrawBorder : Function1<DrawScope, Unit> {
    override operator fun invoke(drawBehind: DrawScope) {
        with(drawBehind) {
            // At density 2.0 the stroke is 2px, which gives a topLeft of (1, 1) and a rect 2px
            // narrower and 2px shorter than the bounds.
            val stroke = 1.dp.toPx()
            // Inset by half the stroke so the dashed border stays inside the bounds
            drawRoundRect(
                color = hopuHairline.copy(alpha = 0.42f),
                topLeft = Offset(stroke / 2.0f, stroke / 2.0f),
                size =
                    Size(
                        width = size.width - stroke,
                        height = size.height - stroke,
                    ),
                cornerRadius =
                    CornerRadius(
                        x = 12.dp.toPx(),
                        y = 12.dp.toPx(),
                    ),
                style =
                    Stroke(
                        width = stroke,
                        pathEffect =
                            PathEffect.dashPathEffect(
                                intervals =
                                    floatArrayOf(
                                        8.dp.toPx(),
                                        6.dp.toPx(),
                                    ),
                                phase = 0.0f,
                            ),
                    ),
            )
        }
    }
}
