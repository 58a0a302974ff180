/*
 * Shows a patient's name, phone and stage as one line joined by " · ".
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuPatientDTO

private class PatientSummaryLine(
    private val patient: HopuPatientDTO,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Blank fields are dropped before joining, so a blank phone yields "name · stage" with no
        // empty gap.
        Text(
            listOf(patient.name, patient.phone, patient.stage)
                .filter(String::isNotBlank)
                .joinToString(" · ")
        )
    }
}
