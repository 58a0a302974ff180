/*
 * Callback that writes each edited phone string straight into the shared new-patient phone state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class NewPatientPhoneChange(
    private val newPatientPhone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        newPatientPhone.value = phone
    }
}
