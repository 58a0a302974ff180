/*
 * Draws a tappable field-style row. A Surface with the field background, 12dp corners and a
 * hairline border takes the click, and inside it the current choice sits beside a trailing symbol.
 * The row keeps no state; onClick is where the caller opens its picker.
 */
package com.lorvetec.workbench.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A field-like row showing the current choice and a trailing symbol; tapping it opens the caller's picker. */
@Composable
internal fun HopuSelectRow(
    text: String,
    @DrawableRes systemImage: Int,
    height: Dp = 44.dp,
    textStyle: TextStyle = hopuFontSubheadline,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(height),
        shape = RoundedCornerShape(12.dp),
        color = hopuFieldBackground,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text take all the space left of the 14dp symbol, which keeps the
            // symbol at the end. A long choice stays on one line and is cut off rather than
            // pushing the symbol out.
            Text(text, Modifier.weight(1f), color = hopuInk, style = textStyle, maxLines = 1)
            HopuIcon(systemImage, null, Modifier.size(14.dp), tint = hopuWarmGray)
        }
    }
}
