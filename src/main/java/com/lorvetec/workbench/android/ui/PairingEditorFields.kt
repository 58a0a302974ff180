/*
 * Renders the doctor and nurse selection fields. Each field shows the selected person's name, or a
 * placeholder when nothing is selected. Clicking a field writes that field's key into the single
 * picker state that both fields share.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PairingEditorFields(
    private val doctorState: MutableState<PairingStaffSelection?>,
    private val pickerState: MutableState<String>,
    private val nurseState: MutableState<PairingStaffSelection?>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        PairingSelectionField(
            label = "医生",
            value = fixedPairingEditorSheetDoctor(doctorState)?.name ?: "请选择",
            testTag = "doctorNursePairing.editor.doctor",
            onClick = remember { OpenDoctorPicker(pickerState) },
        )
        PairingSelectionField(
            label = "护士",
            value = fixedPairingEditorSheetNurse(nurseState)?.name ?: "请选择",
            testTag = "doctorNursePairing.editor.nurse",
            onClick = remember { OpenNursePicker(pickerState) },
        )
    }
}
