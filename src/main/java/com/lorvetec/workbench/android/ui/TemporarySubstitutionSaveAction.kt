/*
 * Builds a substitution write request from the editor's states and hands it to the caller-supplied
 * suspend save function.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionMutationDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionWriteDTO

// Saves the substitution; on failure shows the error and re-enables saving.
internal suspend fun TemporarySubstitutionSaveAction(
    onSave: suspend (HopuNurseTemporarySubstitutionWriteDTO) -> Result<HopuNurseTemporarySubstitutionMutationDTO>,
    absent: MutableState<PairingStaffSelection?>,
    substitute: MutableState<PairingStaffSelection?>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Both selections must be non-null before this runs, or the !! throws. Success changes no
    // state here, so saving stays true until the caller resets it.
    onSave(
        HopuNurseTemporarySubstitutionWriteDTO(
            absent.value!!.id,
            substitute.value!!.id,
            startDate.value,
            endDate.value,
        )
    )
        .onFailure { error.value = it.pairingUserFacingError("临时替班保存失败，请稍后重试"); saving.value = false }
}
