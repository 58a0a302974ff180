/*
 * Draws a titled section card: a Surface gives the white fill, 16dp corners and 1dp hairline
 * border. Inside it, a 14dp-padded Column stacks a header row, a fixed gap and the caller's
 * content lambda last. The header row holds an icon box and then the title. Every header size and
 * colour is a parameter with a default, so most callers pass only title, icon and content.
 */
package com.lorvetec.workbench.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A white, hairline-bordered card with an icon and title above its content. With a container
 * colour the icon sits in a rounded tile of [iconSize]; without one the icon itself takes that size.
 */
@Composable
internal fun HopuAreaCard(
    title: String,
    @DrawableRes icon: Int,
    titleStyle: TextStyle = hopuFontSubheadline,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
    iconTint: Color = hopuPrimary,
    iconContainerColor: Color = Color.Transparent,
    iconContentSpacing: Dp = 8.dp,
    iconContainerCorner: Dp = 8.dp,
    titleBottomSpacing: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = hopuCard,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(iconContentSpacing),
            ) {
                // The box is always iconSize square and clipped to iconContainerCorner; with the
                // Transparent default its background paints nothing, so the clip and fill only
                // show when a container colour is passed.
                Box(
                    modifier = Modifier
                        .size(iconSize)
                        .clip(RoundedCornerShape(iconContainerCorner))
                        .background(iconContainerColor),
                    contentAlignment = Alignment.Center,
                ) {
                    // Any colour other than Transparent counts as a tile. The icon then shrinks to
                    // 60% of the box: the default 20dp gives a 12dp icon on a 20dp tile, while the
                    // transparent default leaves a 20dp icon.
                    val tiled = iconContainerColor != Color.Transparent
                    HopuIcon(icon, null, Modifier.size(if (tiled) iconSize * 0.6f else iconSize), iconTint)
                }
                // The explicit SemiBold overrides any weight carried by titleStyle.
                Text(title, color = hopuInk, fontWeight = FontWeight.SemiBold, style = titleStyle)
            }
            // titleBottomSpacing is the only gap between header and content; the Column adds none
            // of its own.
            Spacer(Modifier.height(titleBottomSpacing))
            content()
        }
    }
}
