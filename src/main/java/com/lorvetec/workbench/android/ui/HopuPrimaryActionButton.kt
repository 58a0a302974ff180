/*
 * Wraps Material3 Button as a full-width action. The caller's modifier is extended with
 * fillMaxWidth and a fixed height that defaults to 48dp, and the label is set SemiBold.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The full-width brand-coloured button at the foot of a sheet or form. */
@Composable
internal fun HopuPrimaryActionButton(
    text: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = hopuFontButton,
    height: Dp = 48.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Only the container and content colours are overridden, so when enabled is false the button
    // falls back to ButtonDefaults' disabled colours and ignores taps.
    Button(onClick, modifier.fillMaxWidth().height(height), enabled = enabled, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary, contentColor = Color.White)) {
        // SemiBold here overrides the Medium weight carried by the default hopuFontButton.
        Text(text, style = textStyle, fontWeight = FontWeight.SemiBold)
    }
}
