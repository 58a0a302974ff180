/*
 * Emits a row of status chips for one patient, built from the patient record's nullable flags and
 * counts.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuPatientDTO

@Composable
private fun FlowRowScope.PatientAssessmentSummaryFlowRowContent(patient: HopuPatientDTO) {
    // Comparing with == true makes a null flag show the negative label.
    StatusChip(if (patient.hasOralAssessment == true) "已有评估" else "未建评估")
    // Count chips appear only when the count is non-null.
    patient.oralAssessmentCount?.let { StatusChip("评估 $it") }
    StatusChip(if (patient.wecomBound == true) "已加微信" else "未加微信")
    StatusChip(if (patient.hasFullMouthRecord == true) "已有全口" else "未建全口")
    patient.fullMouthRecordCount?.let { StatusChip("全口 $it") }
}
