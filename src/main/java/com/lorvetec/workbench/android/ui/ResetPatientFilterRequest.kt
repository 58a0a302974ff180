/*
 * Callback that resets the shared patient filter request int state to zero; repeated calls leave
 * it at zero.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

internal class ResetPatientFilterRequest(
    private val patientFilterRequestDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        patientFilterRequestDelegate.intValue = 0
    }

}
