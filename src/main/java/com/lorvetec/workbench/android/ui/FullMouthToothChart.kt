/*
 * Draws a dental chart of the whole mouth: an upper and a lower row, each split into two
 * quadrants, with each tooth drawn as a crown and root on canvas, plus a gum band and its code
 * label. FullMouthToothChart computes a layout once per set of inputs. ToothRow pads each quadrant
 * to a fixed column count, and Quadrant sends each cell to Tooth, ToothSlot or an empty spacer.
 * Tooth picks a tone and an anatomy, and ToothBody, Crown and Root scale and flip the shapes from
 * crownPath and rootPath. Both rows share the same drawing code; only the `lower` flag mirrors the
 * layout vertically.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Column count each quadrant is padded to by padToSide, so the upper and lower rows line up column
 * for column.
 */
private const val COLUMNS_PER_SIDE = 8
/**
 * Crown and root scale for deciduous anatomies: a 22dp crown becomes about 16.3dp and a 19dp root
 * about 14.1dp.
 */
private const val DECIDUOUS_HEIGHT_SCALE = 0.74f
/**
 * The full-size crown and root heights. Every tooth and slot box is CROWN_HEIGHT + ROOT_HEIGHT =
 * 41dp tall whatever its scale, so cells in a row share one height.
 */
private val CROWN_HEIGHT = 22.dp
private val ROOT_HEIGHT = 19.dp
/**
 * Gum band thickness; GumLine places the band so its centre falls on the crown–root junction.
 */
private val GUM_THICKNESS = 4.dp
/**
 * Shared by ToothCode and CodePlaceholder so a labelled tooth and an empty slot reserve the same
 * label height.
 */
private val CODE_LINE_HEIGHT = 10.sp
private val HopuGum = Color(0xFFC98D82).copy(alpha = 0.45f)
private val SlotFill = Color(0xFFF7F8FA)
private val SlotStroke = Color(0xFFB4BAC3)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FullMouthToothChart(
    markedTeeth: Set<String>,
    treatedTeeth: Set<String> = emptySet(),
    modifier: Modifier = Modifier,
    dentitionStage: String = "permanent",
) {
    // Recomputed only when one of the three inputs changes. The layout receives the union as the
    // recorded set, so a treated tooth also counts as recorded even if it is absent from
    // markedTeeth.
    val layout = remember(dentitionStage, markedTeeth, treatedTeeth) {
        fullMouthToothChartLayout(
            dentitionStage,
            markedTeeth + treatedTeeth,
            treatedTeeth,
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(hopuWarmGray.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .semantics {
                // The spoken count is the size of the set union, so a code present in both sets is
                // counted once.
                contentDescription = "牙位图，${FullMouthDentition.label(dentitionStage)}，本次记录 ${(markedTeeth + treatedTeeth).size} 颗"
            }
            .testTag("fullmouth.toothchart"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Upper row, then a hairline divider, then the lower row; the same ToothRow handles both
        // through the `lower` flag.
        ToothRow(
            right = layout.upperRight,
            left = layout.upperLeft,
            marked = markedTeeth,
            treated = treatedTeeth,
            lower = false,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFF3C3C43).copy(alpha = 0.1015f)),
        )
        ToothRow(
            right = layout.lowerRight,
            left = layout.lowerLeft,
            marked = markedTeeth,
            treated = treatedTeeth,
            lower = true,
        )
        Column(
            modifier = Modifier
                .padding(top = 2.dp)
                .testTag("fullmouth.toothchart.legend"),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The first legend entry always shows; the other two appear only when the layout
            // reports such teeth.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Legend(color = hopuPrimary, text = "本次记录")
                if (layout.hasTreatedTooth) {
                    Legend(color = hopuSuccess, text = "本次已处理")
                }
                if (layout.hasPlainTooth) {
                    Legend(color = hopuWarmGray.copy(alpha = 0.28f), text = "本次未记录")
                }
            }
            // The second legend line is left out entirely when neither slots nor deciduous teeth
            // are present.
            if (layout.hasSlots || layout.hasDeciduousTooth) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (layout.hasSlots) {
                        SlotLegend(text = "这个位置本次没有记录问题")
                    }
                    if (layout.hasDeciduousTooth) {
                        Text(
                            text = "小一号的是乳牙",
                            color = hopuIosSecondaryLabel,
                            style = hopuFontCaption2,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ToothRow(
    right: List<ToothChartCell>,
    left: List<ToothChartCell>,
    marked: Set<String>,
    treated: Set<String>,
    lower: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The right quadrant gets its blanks in front and the left quadrant after its cells, so
        // blanks sit at the outer screen edges and the teeth stay next to the central divider.
        Quadrant(
            cells = padToSide(right, outerFirst = true),
            marked = marked,
            treated = treated,
            lower = lower,
            modifier = Modifier.weight(1f),
        )
        // Vertical divider between quadrants, 1dp wide and 26dp tall, centred on the row.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(26.dp)
                .background(hopuWarmGray.copy(alpha = 0.4f)),
        )
        Quadrant(
            cells = padToSide(left, outerFirst = false),
            marked = marked,
            treated = treated,
            lower = lower,
            modifier = Modifier.weight(1f),
        )
    }
}

// Fills a quadrant with blanks so both sides have the same column count.
private fun padToSide(
    cells: List<ToothChartCell>,
    outerFirst: Boolean,
): List<ToothChartCell> {
    // Blank count is 8 minus the cell count, clamped at zero. Six cells get two blanks; more than
    // eight cells get none and are not truncated.
    val blanks = List((COLUMNS_PER_SIDE - cells.size).coerceAtLeast(0)) { ToothChartCell.Blank }
    return if (outerFirst) blanks + cells else cells + blanks
}

@Composable
private fun Quadrant(
    cells: List<ToothChartCell>,
    marked: Set<String>,
    treated: Set<String>,
    lower: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every cell, blanks included, takes weight 1f, so the columns share the quadrant width
        // equally.
        cells.forEach { cell ->
            when (cell) {
                is ToothChartCell.Tooth -> Tooth(
                    code = cell.code,
                    marked = cell.code in marked,
                    treated = cell.code in treated,
                    lower = lower,
                    modifier = Modifier.weight(1f),
                )
                is ToothChartCell.Slot -> ToothSlot(
                    position = cell.position,
                    lower = lower,
                    modifier = Modifier.weight(1f),
                )

                ToothChartCell.Blank -> Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Tooth(
    code: String,
    marked: Boolean,
    treated: Boolean,
    lower: Boolean,
    modifier: Modifier = Modifier,
) {
    val anatomy = toothAnatomyOf(code)
    // Treated takes precedence over marked, so a code in both sets is drawn with the treated tone.
    val tone = when {
        treated -> ToothTone.Treated
        marked -> ToothTone.Marked
        else -> ToothTone.Plain
    }
    // Here the deciduous flag only shrinks the label font; the smaller body comes from the
    // anatomy's height scale.
    val deciduous = FullMouthDentition.isDeciduous(code)
    Column(
        modifier = modifier.testTag("fullmouth.tooth.$code"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label goes above the body in the lower row and below it in the upper row, so labels
        // on both rows face the horizontal divider.
        if (lower) ToothCode(code = code, highlighted = marked || treated, deciduous = deciduous)
        ToothBody(anatomy = anatomy, tone = tone, lower = lower)
        if (!lower) ToothCode(code = code, highlighted = marked || treated, deciduous = deciduous)
    }
}

@Composable
private fun ToothBody(anatomy: ToothAnatomy, tone: ToothTone, lower: Boolean) {
    // Scaled heights; at scale 1 these equal the constants, and the spacers below become zero.
    val crownH = CROWN_HEIGHT * anatomy.heightScale
    val rootH = ROOT_HEIGHT * anatomy.heightScale

    // Fixed 41dp box regardless of scale. Content is aligned to the outer edge, top for upper
    // teeth and bottom for lower ones.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CROWN_HEIGHT + ROOT_HEIGHT),
        contentAlignment = if (lower) Alignment.BottomCenter else Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (lower) {
                // The spacer keeps the crown–root junction at 22dp from the top. For a deciduous
                // lower tooth it is 22 − 16.28 = 5.72dp, so the crown ends exactly where a
                // full-size one would.
                Spacer(Modifier.height(CROWN_HEIGHT - crownH))
                Crown(anatomy, tone, flipped = true, crownH)
                Root(anatomy, tone, flipped = true, rootH)
            } else {
                // Upper teeth keep the junction 19dp from the top in the same way, with the root
                // above and the crown below it.
                Spacer(Modifier.height(ROOT_HEIGHT - rootH))
                Root(anatomy, tone, flipped = false, rootH)
                Crown(anatomy, tone, flipped = false, crownH)
            }
        }

        // Drawn after the column, so the gum band paints over the crown–root junction.
        GumLine(lower)
    }
}

@Composable
private fun GumLine(lower: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(GUM_THICKNESS)
            .offset(y = if (lower) -(ROOT_HEIGHT - GUM_THICKNESS / 2) else (ROOT_HEIGHT - GUM_THICKNESS / 2))
            .background(HopuGum, RoundedCornerShape(1.5.dp)),
    )
}

@Composable
private fun Crown(anatomy: ToothAnatomy, tone: ToothTone, flipped: Boolean, height: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        // graphicsLayer scales about the canvas centre. The width scale narrows the crown in
        // place, and a −1 vertical scale turns the cusps, drawn toward y = h, upward for lower
        // teeth.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    scaleX = anatomy.widthScale
                    scaleY = if (flipped) -1f else 1f
                },
        ) {
            val path = crownPath(size.width, size.height, anatomy.cusps)
            drawPath(path = path, color = tone.crownFill)
            drawPath(
                path = path,
                color = tone.stroke,
                style = Stroke(width = if (tone == ToothTone.Plain) 0.9f else 0.7f),
            )
        }
        // The check mark only marks the treated tone. It uses the smaller size whenever the height
        // scale is below 1, which in this file means deciduous anatomies.
        if (tone == ToothTone.Treated) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(if (anatomy.heightScale < 1f) 8.dp else 10.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun Root(anatomy: ToothAnatomy, tone: ToothTone, flipped: Boolean, height: Dp) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .graphicsLayer {
                scaleX = anatomy.widthScale
                // The flip is the opposite of Crown's, because rootPath draws the tip at y = h.
                // Upper roots are flipped so the tip points up, away from the crown, and lower
                // roots stay unflipped so the tip points down.
                scaleY = if (flipped) 1f else -1f
            },
    ) {
        drawPath(
            path = rootPath(size.width, size.height, anatomy.roots, anatomy.rootWidth),
            color = tone.rootFill,
        )
    }
}

/**
 * Stands in for a tooth with a dashed outline and keeps the same box, gum band and label height,
 * so the columns stay aligned.
 */
@Composable
private fun ToothSlot(
    position: String,
    lower: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.testTag("fullmouth.tooth.slot.$position"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (lower) CodePlaceholder()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CROWN_HEIGHT + ROOT_HEIGHT),
            contentAlignment = if (lower) Alignment.BottomCenter else Alignment.TopCenter,
        ) {
            Canvas(modifier = Modifier.matchParentSize()) {
                val inset = 2.5.dp.toPx()
                // The slot is 86% of the full crown height, 18.92dp, and is placed from the gum
                // centre, 17dp in from the outer edge.
                val slotHeight = CROWN_HEIGHT.toPx() * 0.86f
                val gumY = ROOT_HEIGHT.toPx() - GUM_THICKNESS.toPx() / 2f
                // Upper slots start at 17dp and end near 35.9dp. Lower slots are measured from the
                // bottom: 41 − 17 − 18.92 ≈ 5.1dp from the top.
                val y = if (lower) size.height - gumY - slotHeight else gumY
                val topLeft = Offset(inset, y)
                // Width is clamped so a column narrower than the two insets gives an empty
                // rectangle rather than a negative size.
                val slotSize = Size((size.width - inset * 2f).coerceAtLeast(0f), slotHeight)
                drawRoundRect(
                    color = SlotFill,
                    topLeft = topLeft,
                    size = slotSize,
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                )
                drawRoundRect(
                    color = SlotStroke,
                    topLeft = topLeft,
                    size = slotSize,
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                    style = Stroke(
                        width = 0.8.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(2.dp.toPx(), 1.6.dp.toPx()),
                        ),
                    ),
                )
            }
            GumLine(lower)
        }
        if (!lower) CodePlaceholder()
    }
}

/**
 * Transparent text with its semantics cleared: it takes up the same line height as a tooth label
 * but is neither visible nor read aloud.
 */
@Composable
private fun CodePlaceholder() {
    Text(
        text = "00",
        modifier = Modifier.clearAndSetSemantics { },
        color = Color.Transparent,
        fontSize = 8.sp,
        lineHeight = CODE_LINE_HEIGHT,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun ToothCode(code: String, highlighted: Boolean, deciduous: Boolean) {
    // Recorded and treated teeth get the darker label colour; deciduous codes get a half-point
    // smaller font.
    Text(
        text = code,
        color = if (highlighted) hopuInk else hopuIosSecondaryLabel,
        fontSize = if (deciduous) 7.5.sp else 8.sp,
        lineHeight = CODE_LINE_HEIGHT,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun Legend(color: Color, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(color, RoundedCornerShape(2.dp)),
        )
        Text(
            text = text,
            color = hopuIosSecondaryLabel,
            style = hopuFontCaption2,
        )
    }
}

/**
 * Draws the same fill and dashed outline as ToothSlot, scaled into a 10dp swatch.
 */
@Composable
private fun SlotLegend(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(modifier = Modifier.size(10.dp)) {
            drawRoundRect(
                color = SlotFill,
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
            drawRoundRect(
                color = SlotStroke,
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                style = Stroke(
                    width = 0.8.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(2.dp.toPx(), 1.6.dp.toPx()),
                    ),
                ),
            )
        }
        Text(
            text = text,
            color = hopuIosSecondaryLabel,
            style = hopuFontCaption2,
        )
    }
}

/**
 * Which anatomy table is used depends only on the deciduous test for the code.
 */
fun toothAnatomyOf(code: String): ToothAnatomy {
    return if (FullMouthDentition.isDeciduous(code)) deciduousAnatomyOf(code) else permanentAnatomyOf(code)
}

private fun permanentAnatomyOf(code: String): ToothAnatomy {
    // The last character of the code selects the shape. Any other character, or an empty code,
    // gets the same values as '1'.
    return when (code.lastOrNull()) {
        '1' -> ToothAnatomy(0, 1, 0.40f, 1.00f)
        '2' -> ToothAnatomy(0, 1, 0.38f, 0.88f)
        '3' -> ToothAnatomy(1, 1, 0.46f, 0.94f)
        '4' -> ToothAnatomy(2, 1, 0.42f, 0.96f)
        '5' -> ToothAnatomy(2, 1, 0.42f, 0.96f)
        '6' -> ToothAnatomy(3, 2, 0.30f, 1.12f)
        '7' -> ToothAnatomy(3, 2, 0.30f, 1.10f)
        '8' -> ToothAnatomy(3, 1, 0.38f, 1.04f)
        else -> ToothAnatomy(0, 1, 0.40f, 1.00f)
    }
}

private fun deciduousAnatomyOf(code: String): ToothAnatomy {
    // Any last character other than '1'–'4' falls to the final row. All rows carry the deciduous
    // height scale.
    return when (code.lastOrNull()) {
        '1' -> ToothAnatomy(0, 1, 0.36f, 0.78f, DECIDUOUS_HEIGHT_SCALE)
        '2' -> ToothAnatomy(0, 1, 0.34f, 0.70f, DECIDUOUS_HEIGHT_SCALE)
        '3' -> ToothAnatomy(1, 1, 0.40f, 0.76f, DECIDUOUS_HEIGHT_SCALE)
        '4' -> ToothAnatomy(2, 2, 0.24f, 0.82f, DECIDUOUS_HEIGHT_SCALE)
        else -> ToothAnatomy(3, 2, 0.24f, 0.90f, DECIDUOUS_HEIGHT_SCALE)
    }
}

/**
 * Builds a closed outline: from a point inset on the top edge, down the left side, across a bottom
 * shaped by the cusp count, and back up the mirrored right side to the top.
 */
fun crownPath(w: Float, h: Float, cusps: Int): Path {
    val path = Path()
    // For example, w = 30 and h = 22 give radius 4.4, cuspY 19.36, inset 3.3, and side control
    // points at y = 7.48 and 13.2.
    val radius = minOf(w, h) * 0.20f
    val cuspY = h * 0.88f
    // With at least one cusp, the sides stop at 88% of the height and the cusp curves dip to h.
    // With none, they stop one radius above h for a rounded flat bottom.
    val crownBottom = if (cusps >= 1) cuspY else h - radius
    val sideY1 = h * 0.34f
    val sideY2 = h * 0.60f
    val inset = w * 0.11f

    path.moveTo(inset, 0f)
    path.cubicTo(w * 0.005f, sideY1, 0f, sideY2, 0f, crownBottom)
    when (cusps) {
        0 -> {
            // Each corner is a curve whose second control point sits two thirds of the way down
            // from crownBottom to h, then a straight bottom edge runs between the two corners.
            val midY = crownBottom + (h - crownBottom) * 2f / 3f
            val arc = radius / 3f
            path.cubicTo(0f, midY, arc, h, radius, h)
            path.lineTo(w - radius, h)
            path.cubicTo(w - arc, h, w, midY, w, crownBottom)
        }
        1 -> {
            // A single cusp: flat shoulders out to 20% and from 80% of the width, with a pointed
            // bump that reaches h at the centre.
            path.lineTo(w * 0.20f, crownBottom)
            path.cubicTo(w * 0.32f, h * 0.92f, w * 0.42f, h * 0.96f, w * 0.50f, h)
            path.cubicTo(w * 0.58f, h * 0.96f, w * 0.68f, h * 0.92f, w * 0.80f, crownBottom)
            path.lineTo(w, crownBottom)
        }
        else -> {
            // The width is split into equal steps and each curve ends at the next cusp point on
            // crownBottom, bulging down to h. With three cusps and w = 30, the points fall at x =
            // 10, 20 and 30, so the last one ends where the right side begins.
            val step = w / cusps
            repeat(cusps) { index ->
                val cuspX = step * (index + 1)
                val half = step * 0.22f
                path.cubicTo(index * step + half, h, cuspX - half, h, cuspX, crownBottom)
            }
        }
    }
    // Mirror of the left side's curve, closing the outline back at the top inset.
    path.cubicTo(w, sideY2, w * 0.995f, sideY1, w - inset, 0f)
    path.close()
    return path
}

/**
 * Draws one closed lobe per root, each starting on the top edge and tapering to a rounded tip at y
 * = h; all lobes are added to the same path.
 */
fun rootPath(w: Float, h: Float, roots: Int, rootWidth: Float): Path {
    val path = Path()
    // At least one lobe is drawn even if roots is zero or negative.
    val count = maxOf(1, roots)
    repeat(count) { index ->
        val centerX = if (roots == 1) w * 0.50f else w * (0.27f + index * 0.46f)
        val tipX = centerX + if (roots == 1) 0f else if (index == 0) -w * 0.05f else w * 0.05f
        val halfWidth = w * rootWidth * 0.5f
        // The tip radius has a 0.8px floor. For example, w = 30 and rootWidth 0.30 give halfWidth
        // 4.5 and tip radius 1.98.
        val rootTipRadius = maxOf(0.8f, halfWidth * 0.44f)

        path.moveTo(centerX - halfWidth, 0f)
        path.cubicTo(centerX - halfWidth * 0.96f, h * 0.50f, tipX - rootTipRadius, h * 0.76f, tipX - rootTipRadius * 0.6f, h * 0.94f)
        path.cubicTo(tipX - rootTipRadius * 0.2f, h, tipX + rootTipRadius * 0.2f, h, tipX + rootTipRadius * 0.6f, h * 0.94f)
        path.cubicTo(tipX + rootTipRadius, h * 0.76f, centerX + halfWidth * 0.96f, h * 0.50f, centerX + halfWidth, 0f)
        path.close()
    }
    return path
}
