/*
 * Draws one row for a consultation task: a checklist icon in hopuPrimary, then a bold caption
 * reading "record consultation process · position". The caption takes the leftover width and wraps
 * to at most two lines. Last comes a status badge in the caller's tint.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO

@Composable
internal fun ConsultationTaskRow(
    position: String,
    status: String,
    task: HopuVisitFlowConsultationTaskDTO,
    tint: Color,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        HopuIcon(IosSymbols.Checklist, null, modifier = Modifier.size(13.dp), tint = hopuPrimary)
        Text("记录咨询过程 · $position", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 2, style = hopuFontCaption)
        // The badge text comes from both the raw status and the task's own statusText.
        VisitFlowIosStatusBadge(visitFlowConsultationStatusTextAndroid(status, task.statusText), tint)
    }
}
