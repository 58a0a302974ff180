/*
 * Callback that writes PatientOwnerTarget.Consultant into the shared picker state, replacing any
 * earlier target or null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OwnerPickerConsultantSelect(
    private val ownerPickerTarget: MutableState<PatientOwnerTarget?>,
) : () -> Unit {
    override fun invoke() {
        ownerPickerTarget.value = PatientOwnerTarget.Consultant
    }
}
