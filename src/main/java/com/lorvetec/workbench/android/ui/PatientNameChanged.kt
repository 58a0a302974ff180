/*
 * Callback that overwrites the shared patient-name Compose state with each edited string value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientNameChanged(
    private val patientName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        patientName.value = value
    }
}
