/*
 * Opens the patient bound to a recording, keeping a busy flag and a message in caller-owned state
 * while the request runs.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO

internal class OpenBoundPatientAction(
    private val onOpenBoundPatient: ((HopuRecordingDTO, (String?) -> Unit) -> Unit)?,
    private val recording: HopuRecordingDTO,
    private val isOpeningPatient: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no handler supplied, the click does nothing and leaves all state unchanged.
        val openBoundPatient = onOpenBoundPatient ?: return
        isOpeningPatient.value = true
        actionMessage.value = null
        // The callback always clears the busy flag, and a null error leaves no message.
        openBoundPatient(recording) { error ->
            isOpeningPatient.value = false
            actionMessage.value = error
        }
    }
}
