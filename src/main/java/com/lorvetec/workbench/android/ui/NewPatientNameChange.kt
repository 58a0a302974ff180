/*
 * Callback that writes each edited name string straight into the shared new-patient name state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class NewPatientNameChange(
    private val newPatientName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        newPatientName.value = name
    }
}
