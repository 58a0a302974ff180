package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO

/**
 * Both block variants share this 6% tint so they look the same.
 */
private val WARM_GRAY_BLOCK = hopuWarmGray.copy(alpha = 0.06f)

@Composable
private fun SignBox(
    dto: HopuChairsideReportPreviewDTO,
    recordNote: String? = null,
) {
    // A non-null note, even an empty one, replaces the whole sign row and returns early, so the
    // doctor name, date and the "fullmouth.preview.signbox" test tag are never shown together with
    // it.
    if (recordNote != null) {
        // 记录说明块（无医师签名行）
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(WARM_GRAY_BLOCK, RoundedCornerShape(10.dp))
                    .padding(10.dp),
        ) {
            Text("记录说明", color = fullMouthSecondary, style = hopuFontCaption2)
            Text(recordNote, color = fullMouthSecondary, style = hopuFontCaption2)
        }
        return
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(WARM_GRAY_BLOCK, RoundedCornerShape(10.dp))
                .padding(10.dp)
                .testTag("fullmouth.preview.signbox"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Weight 1 lets the note take the leftover width while the name/date column keeps its
        // content width.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("确认说明", color = fullMouthSecondary, style = hopuFontCaption2)
            Text(
                FullMouthReportCopy.signNote(dto.panoramicImageUrl.isNotBlank()),
                color = fullMouthSecondary,
                style = hopuFontCaption2,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
            // A blank name shows a dash so the line keeps its height.
            Text(
                dto.signingDoctorName.ifBlank { "—" },
                fontWeight = FontWeight.SemiBold,
                color = hopuInk,
                style = hopuFontSubheadline,
            )
            Text(
                dto.appointmentDate,
                color = fullMouthSecondary,
                style = hopuFontCaption2,
            )
        }
    }
}
