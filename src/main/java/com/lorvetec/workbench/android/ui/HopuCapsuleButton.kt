/*
 * Wraps Material3 OutlinedButton as a capsule: CircleShape rounds the ends fully, the border is a
 * 1dp hairline and the container takes the card colour. onClick, modifier and padding pass
 * straight through.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** A white capsule with a hairline border (sheet header and footer buttons). */
@Composable
internal fun HopuCapsuleButton(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = hopuFontSubheadline,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    onClick: () -> Unit,
) = OutlinedButton(
    onClick = onClick,
    modifier = modifier,
    shape = CircleShape,
    border = BorderStroke(1.dp, hopuHairline),
    colors = ButtonDefaults.outlinedButtonColors(containerColor = hopuCard),
    contentPadding = contentPadding,
) {
    // Only the label colour is fixed here; size and line height come from style.
    Text(text, color = hopuInk, style = style)
}
