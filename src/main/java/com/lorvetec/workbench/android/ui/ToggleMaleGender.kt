/*
 * Toggles the male gender value: choosing it when already selected clears the shared gender to
 * empty.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ToggleMaleGender(
    private val newPatientGender: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        newPatientGender.value = if (newPatientGender.value == "男") "" else "男"
    }
}
