/*
 * Callback that writes each edited age string straight into the shared new-patient age state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class NewPatientAgeChange(
    private val newPatientAge: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(age: String) {
        newPatientAge.value = age
    }
}
