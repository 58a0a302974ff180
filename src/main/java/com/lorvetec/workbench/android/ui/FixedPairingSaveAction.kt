/*
 * Builds a pairing write payload from the editor's doctor, nurse and date states and passes it to
 * a suspending save callback. A failure is reported back through the error and saving states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingWriteDTO

internal class FixedPairingSaveAction(
    private val onSave: suspend (HopuDoctorNursePairingWriteDTO) -> Result<HopuDoctorNursePairingDTO>,
    private val doctorState: MutableState<PairingStaffSelection?>,
    private val nurseState: MutableState<PairingStaffSelection?>,
    private val effectiveFromState: MutableState<String>,
    private val effectiveToState: MutableState<String>,
    private val hasEffectiveToState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    suspend fun invoke() {
        // checkNotNull throws IllegalStateException when no doctor or nurse is selected, so call
        // this only after both are chosen. effectiveTo is sent as null whenever the
        // has-effective-to flag is false, for example when an end date was typed and then switched
        // off.
        val payload = HopuDoctorNursePairingWriteDTO(
            doctorUserId = checkNotNull(fixedPairingEditorSheetDoctor(doctorState)).id,
            nurseUserId = checkNotNull(fixedPairingEditorSheetNurse(nurseState)).id,
            effectiveFrom = fixedPairingEditorSheetEffectiveFrom(effectiveFromState),
            effectiveTo = fixedPairingEditorSheetEffectiveTo(effectiveToState)
                .takeIf { fixedPairingEditorSheetHasEffectiveTo(hasEffectiveToState) },
        )
        // Only the failure branch is handled here; on success neither the error state nor the
        // saving state is changed.
        onSave(payload).onFailure { error ->
            fixedPairingEditorSheetSetError(
                error = errorState,
                message = error.pairingUserFacingError("固定搭配保存失败，请稍后重试"),
            )
            fixedPairingEditorSheetSetSaving(savingState, false)
        }
    }
}
