package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part holds the small composable tags used on the full-mouth report preview
// screen (a source label, an urgent reminder tag) and a titled section box.

@Composable
fun UrgentTag() {
    // The test tag is how tests find this reminder, so renaming it breaks those lookups.
    Text(
        text = "就诊提醒",
        modifier = Modifier
            .background(hopuPrimary, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .testTag("fullmouth.preview.homecare.urgent"),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp,
    )
}

@Composable
private fun SectionBox(
    title: String,
    note: String,
    tint: Color,
    content: @Composable () -> Unit,
) {
    // The tint sets three strengths: a 4.5% body fill, a 10% header band and a 22% border.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = tint.copy(alpha = 0.045f), border = BorderStroke(1.dp, tint.copy(alpha = 0.22f))) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth().background(tint.copy(alpha = 0.10f)).padding(horizontal = 13.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both header texts align by baseline, which overrides the row's Top alignment for
                // them, so the caption title and the 9 sp note sit on one text line despite their
                // different sizes.
                Text(title, color = tint, fontWeight = FontWeight.SemiBold, style = hopuFontCaption, modifier = Modifier.alignByBaseline())
                // The weighted spacer takes all leftover width and pushes the note to the far end
                // of the header.
                Spacer(Modifier.weight(1f))
                Text(note, color = fullMouthSecondary, fontSize = 9.sp, modifier = Modifier.alignByBaseline())
            }
            // Content gets no padding here, so callers add their own.
            content()
        }
    }
}

@Composable
private fun SourceTag(text: String, tint: Color) {
    // Same padding, font size and line height as UrgentTag, so the two tags render at matching
    // size.
    Text(
        text = text,
        modifier = Modifier
            .background(tint.copy(alpha = 0.10f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = tint,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 13.sp,
    )
}
