/*
 * Renders one selectable pill as a clickable Surface. The selected flag switches fill, border,
 * text colour and weight together, and the caller owns the selection state and changes it in
 * onClick.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A pill that shows one choice; the selected one is filled with the brand colour. Tagged `choiceChip.<text>`. */
@Composable
internal fun HopuChoiceChip(
    text: String,
    selected: Boolean,
    textStyle: TextStyle = hopuFontFootnote,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The test tag is built from the label, so two chips with the same text on one screen share a
    // tag. RoundedCornerShape(50) means 50 percent, which gives fully round ends.
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("choiceChip.$text"),
        shape = RoundedCornerShape(50),
        color = if (selected) hopuPrimary else Color.White,
        border = BorderStroke(1.dp, if (selected) hopuPrimary else hopuHairline),
    ) {
        // The padding is applied to the Text inside the Surface, so the padded area still belongs
        // to the clickable Surface.
        Text(text, Modifier.padding(contentPadding), color = if (selected) Color.White else hopuInk, style = textStyle,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
