/*
 * Draws one of two gender glyphs as a single stroked path on a Canvas. The glyph is laid out on a
 * 24-by-24 unit grid that is scaled to the shorter side and centred in the available area. The
 * string "女" selects a circle with a cross below it; any other value draws a circle with an arrow
 * pointing up and right.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HopuGenderSymbol(
    gender: String,
    color: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 2.2.dp
) {
    Canvas(modifier = modifier) {
        // Using the shorter side keeps the glyph square and fully visible. For example, a 48×36 px
        // canvas gives a unit of 1.5 px.
        val unit = minOf(size.width, size.height) / 24f
        // Shifts the 24-unit box so that it is centred. With a width of 48 and a unit of 1.5,
        // originX = 24 − 18 = 6.
        val originX = (size.width / 2f) - (12f * unit)
        val originY = (size.height / 2f) - (12f * unit)

        // Converts grid coordinates into canvas pixels, so every shape below can be written in the
        // fixed 0–24 grid.
        fun point(x: Float, y: Float): Offset {
            return Offset(originX + x * unit, originY + y * unit)
        }

        val path = Path()
        // This is an exact string match. Any other value, including an empty string, falls through
        // to the arrow glyph.
        if (gender == "女") {
            path.addOval(
                Rect(
                    topLeft = point(8f, 4f),
                    bottomRight = point(16f, 12f)
                )
            )
            // The moveTo calls start new subpaths, so the stem and crossbar are not joined to the
            // oval outline. The stem runs from the circle's bottom (y 12) down to y 20, and the
            // crossbar crosses it at y 16.
            path.moveTo(point(12f, 12f).x, point(12f, 12f).y)
            path.lineTo(point(12f, 20f).x, point(12f, 20f).y)
            path.moveTo(point(8f, 16f).x, point(8f, 16f).y)
            path.lineTo(point(16f, 16f).x, point(16f, 16f).y)
        } else {
            path.addOval(
                Rect(
                    topLeft = point(5f, 11f),
                    bottomRight = point(13f, 19f)
                )
            )
            // The shaft runs diagonally to (18,6). The two strokes that follow form the arrowhead
            // along its top and right edges.
            path.moveTo(point(12f, 12f).x, point(12f, 12f).y)
            path.lineTo(point(18f, 6f).x, point(18f, 6f).y)
            path.moveTo(point(14f, 6f).x, point(14f, 6f).y)
            path.lineTo(point(18f, 6f).x, point(18f, 6f).y)
            path.lineTo(point(18f, 10f).x, point(18f, 10f).y)
        }
        // The stroke width is converted from dp and is not multiplied by unit, so line thickness
        // stays the same at any glyph size.
        drawPath(
            path = path,
            color = color,
            style = Stroke(
                width = strokeWidth.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}
