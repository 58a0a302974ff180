/*
 * Signals a new patient-filter request by raising the shared counter by one, for example from 0 to
 * 1, so code observing the counter sees a changed value on every tap.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

class PatientFilterRequestIncrement(
    private val patientFilterRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setPatientFilterRequest(
            patientFilterRequest,
            getPatientFilterRequest(patientFilterRequest) + 1,
        )
    }
}
