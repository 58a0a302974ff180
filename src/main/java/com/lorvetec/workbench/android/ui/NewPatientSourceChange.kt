/*
 * Callback that writes each edited source string straight into the shared new-patient source
 * state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class NewPatientSourceChange(
    private val newPatientSource: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(source: String) {
        newPatientSource.value = source
    }
}
