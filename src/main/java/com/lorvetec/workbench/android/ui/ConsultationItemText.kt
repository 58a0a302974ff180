/*
 * Renders one consultation as a single footnote-styled line for a dropdown entry.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO

@Composable
internal fun ConsultationItemText(
    consultation: HopuVisitFlowConsultationTaskDTO,
) {
    // Falls back from the position label to the raw position, then to fixed placeholder text; a
    // missing consultant name gets its own placeholder.
    val position = consultation.originalPositionLabel ?: consultation.originalPosition ?: "待确认"
    Text("方案沟通 · $position · ${consultation.consultantName ?: "未分配"}", style = hopuFontFootnote)
}
