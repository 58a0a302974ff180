/*
 * Signals a new patient-create request by raising the shared counter by one, for example from 3 to
 * 4, so code observing the counter sees a changed value on every tap.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

class PatientCreateRequestIncrement(
    private val patientCreateRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setPatientCreateRequest(
            patientCreateRequest,
            getPatientCreateRequest(patientCreateRequest) + 1,
        )
    }
}
