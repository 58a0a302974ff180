/*
 * Draws the text of one tag chip: bold, padded 10dp horizontally and 6dp vertically, in the shared
 * font settings style.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ToothTagChipContent(
    private val selected: Boolean,
    private val tag: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = tag,
            color = if (selected) Color.White else hopuPrimary,
            style = hopuFontSettingsContent,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
