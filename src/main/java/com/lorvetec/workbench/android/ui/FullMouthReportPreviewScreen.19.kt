package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO

// ── Palette helpers ────────────────────────────────────────────────────────────
private val WarmGrayBlock: Color = hopuWarmGray.copy(alpha = 0.06f)   // warm-gray table bg

// ── MetaTable ──────────────────────────────────────────────────────────────────
// Key-value rows with a warm-gray background block.

@Composable
private fun MetaTable(
    data: HopuChairsideReportPreviewDTO,
    assessmentMode: Boolean = false,
    recordNote: String = "",
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarmGrayBlock, RoundedCornerShape(10.dp))
            .testTag("fullmouth.preview.meta"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MetaRow("报告编号", data.reportNumber)
        MetaRow(
            key = if (assessmentMode) "评估日期" else "检查日期",
            value = data.appointmentDate,
        )
        // In assessment mode this row swaps both its label and its source field, reading
        // visitComplaint instead of examScope.
        MetaRow(
            key = if (assessmentMode) "评估地点" else "检查项目",
            value = if (assessmentMode) data.visitComplaint else data.examScope,
        )
        // A blank doctor name renders as "—" so the row never looks empty. Other rows get no such
        // fallback.
        MetaRow(
            key = if (assessmentMode) "记录人" else "确认医生",
            value = data.signingDoctorName.ifBlank { "—" },
        )
        if (assessmentMode) {
            // Shown only in assessment mode, and printed as given even when recordNote is empty.
            MetaRow("记录方式", recordNote)
        }
    }
}

@Composable
private fun MetaRow(key: String, value: String) {
    // Top alignment keeps each key beside the first line of a value that wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 64.dp key column lines values up across rows.
        Text(
            text = key,
            modifier = Modifier.width(64.dp),
            color = fullMouthSecondary,
            style = hopuFontCaption2,
        )
        // The value takes the remaining width and wraps there instead of pushing the key aside.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = hopuInk,
            style = hopuFontCaption2,
        )
    }
}
