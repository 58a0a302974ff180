/*
 * Draws the bold patient-name line for a checkout task, preferring the masked name carried in the
 * loaded QR data.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuCheckoutWecomQrDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class PatientNameLabel(
    private val task: HopuTaskDTO,
    private val qr: MutableState<HopuCheckoutWecomQrDTO?>
) {
    @Composable
    operator fun invoke() {
        // Reading qr.value here makes the label recompose when the QR result changes; while it is
        // null, or lacks a patient or masked name, the task's raw name is masked locally instead.
        val maskedName = qr.value?.patient?.maskedName ?: maskCheckoutPatientName(task.patientName)
        Text(
            text = "患者：$maskedName",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = hopuInk,
            fontWeight = FontWeight.SemiBold
        )
    }
}
