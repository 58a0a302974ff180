/*
 * Applies one chosen option to a patient owner role and then closes the picker. The target selects
 * which override argument of patientDetailDialogUpdateOwners receives the option. The current
 * owner states and the save callback are passed through unchanged, and the picker target is
 * cleared afterward.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientOwnerUpdateDTO

internal class UpdateOwnersAndClosePicker(
    private val target: PatientOwnerTarget,
    private val option: String,
    private val onSaveOwners: (HopuPatientOwnerUpdateDTO, (Boolean) -> Unit) -> Unit,
    private val owner: MutableState<String?>,
    private val salesOwner: MutableState<String?>,
    private val doctorOwner: MutableState<String?>,
    private val isSavingOwners: MutableState<Boolean>,
    private val ownerActionMessage: MutableState<String?>,
    private val ownerPickerTarget: MutableState<PatientOwnerTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Each branch sets exactly one override. For example, target Sales with option X calls
        // with salesOverride = X and leaves the consultant and doctor overrides at their defaults.
        when (target) {
            PatientOwnerTarget.Consultant -> patientDetailDialogUpdateOwners(
                onSaveOwners = onSaveOwners,
                owner = owner,
                salesOwner = salesOwner,
                doctorOwner = doctorOwner,
                isSavingOwners = isSavingOwners,
                ownerActionMessage = ownerActionMessage,
                consultantOverride = option,
            )

            PatientOwnerTarget.Sales -> patientDetailDialogUpdateOwners(
                onSaveOwners = onSaveOwners,
                owner = owner,
                salesOwner = salesOwner,
                doctorOwner = doctorOwner,
                isSavingOwners = isSavingOwners,
                ownerActionMessage = ownerActionMessage,
                salesOverride = option,
            )

            PatientOwnerTarget.Doctor -> patientDetailDialogUpdateOwners(
                onSaveOwners = onSaveOwners,
                owner = owner,
                salesOwner = salesOwner,
                doctorOwner = doctorOwner,
                isSavingOwners = isSavingOwners,
                ownerActionMessage = ownerActionMessage,
                doctorOverride = option,
            )

            else -> Unit
        }
        // Runs for every target, including those caught by the else branch that save nothing, so
        // the picker always closes.
        ownerPickerTarget.value = null
    }
}
