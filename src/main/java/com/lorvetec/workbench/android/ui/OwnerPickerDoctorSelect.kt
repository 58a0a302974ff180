/*
 * Callback that writes PatientOwnerTarget.Doctor into the shared picker state, overwriting
 * whatever target or null it held.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OwnerPickerDoctorSelect(
    private val ownerPickerTarget: MutableState<PatientOwnerTarget?>,
) : () -> Unit {
    override fun invoke() {
        ownerPickerTarget.value = PatientOwnerTarget.Doctor
    }
}
