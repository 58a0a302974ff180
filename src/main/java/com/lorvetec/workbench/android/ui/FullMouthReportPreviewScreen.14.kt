package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val WarmGrayBlock = hopuWarmGray.copy(alpha = 0.06f)

// Section title with an optional secondary note below it.
@Composable
private fun SectionTitle(title: String, note: String) {
    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontSubheadline)
        // A blank note adds no second Text, so no extra 2.dp gap appears below the title.
        if (note.isNotBlank()) {
            Text(note, color = fullMouthSecondary, style = hopuFontCaption2)
        }
    }
}

// A labeled block on a warm gray background around a single content slot.
@Composable
private fun LabeledBlock(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarmGrayBlock, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = fullMouthSecondary, style = hopuFontCaption2)
        content()
    }
}

// Tooth chip: success color when treated, primary color otherwise.
// For areas an invisible placeholder without semantics is drawn instead.
@Composable
private fun ToothChip(code: String, treated: Boolean, isArea: Boolean = false) {
    Text(
        text = if (isArea) "00" else code,
        modifier = Modifier
            .alpha(if (isArea) 0f else 1f)
            .then(if (isArea) Modifier.clearAndSetSemantics { } else Modifier)
            .background(
                if (treated) hopuSuccess else hopuPrimary,
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        style = hopuFontCaption
    )
}
