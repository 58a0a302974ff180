/*
 * Callback that resets the shared patient create request int state to zero; repeated calls leave
 * it at zero.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

internal class ResetPatientCreateRequest(
    private val patientCreateRequestDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        patientCreateRequestDelegate.intValue = 0
    }

}
