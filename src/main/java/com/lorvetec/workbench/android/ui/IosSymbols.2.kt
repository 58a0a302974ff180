package com.lorvetec.workbench.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource

/**
 * Renders a bundled drawable icon, tinted with [tint].
 */
@Composable
fun HopuIcon(
    @DrawableRes imageVector: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The Int is a drawable resource id resolved through painterResource; the default tint is the
    // ambient content colour, so the icon follows surrounding text colour.
    Icon(
        painter = painterResource(imageVector),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * [ImageVector] variant of the icon above.
 */
@Composable
fun HopuIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Painter variant for composables that render a generic [Painter]
 * rather than a @DrawableRes. Same tinting as the drawable overload above.
 */
@Composable
fun HopuIcon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The tint still applies to the painter; pass Color.Unspecified to keep a multicolour
    // painter's own colours.
    Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
