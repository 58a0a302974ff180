/*
 * Callback object that writes each new patient ID text into the shared Compose state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientIdChanged(
    private val patientId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        patientId.value = value
    }
}
