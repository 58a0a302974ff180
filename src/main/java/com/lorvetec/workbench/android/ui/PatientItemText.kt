/*
 * Renders a visit flow as one footnote line showing the patient name and appointment.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO

@Composable
internal fun PatientItemText(
    flow: HopuVisitFlowDTO,
) {
    // Shows the appointment project when present, otherwise the appointment date.
    Text("${flow.patientName} · ${flow.appointmentProject ?: flow.appointmentDate}", style = hopuFontFootnote)
}
