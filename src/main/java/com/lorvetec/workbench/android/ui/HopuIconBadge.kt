/*
 * Draws an icon centred on a square tile with 9dp rounded corners, and scales the icon with the
 * tile.
 */
package com.lorvetec.workbench.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A symbol on a small rounded tile. */
@Composable
internal fun HopuIconBadge(
    @DrawableRes icon: Int,
    tint: Color,
    background: Color,
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
) {
    Box(modifier.size(size).background(background, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
        // The icon is 55% of the tile: the default 30dp gives a 16.5dp icon, and any other size
        // keeps that ratio.
        HopuIcon(icon, null, Modifier.size(size * 0.55f), tint = tint)
    }
}
