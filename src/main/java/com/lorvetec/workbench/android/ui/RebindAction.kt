/*
 * Starts a rebind or claim of a recording for the chosen patient and scene. It marks the
 * submission busy and hands the outcome to a BindingResultHandler built from the same shared
 * state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.RecordingScene

internal class RebindAction(
    private val effectivePatientId: String,
    private val onRebind: (String, RecordingScene, (String?) -> Unit) -> Unit,
    private val isSubmittingBinding: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
    private val scene: MutableState<RecordingScene>,
    private val isPendingClaim: Boolean,
    private val showBindingForm: MutableState<Boolean>,
    private val rebindSucceeded: MutableState<Boolean>,
    private val rebindNoticeMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Ignores the tap when no patient is chosen or a submission is already running, so
        // repeated taps cannot start a second request.
        if (effectivePatientId.isNotBlank() && !isSubmittingBinding.value) {
            isSubmittingBinding.value = true
            // Clears any message left from an earlier attempt before the new one runs.
            actionMessage.value = null
            // The busy flag is reset only when onRebind calls the handler back.
            onRebind(
                effectivePatientId,
                scene.value,
                BindingResultHandler(
                    isPendingClaim = isPendingClaim,
                    isSubmittingBinding = isSubmittingBinding,
                    actionMessage = actionMessage,
                    showBindingForm = showBindingForm,
                    rebindSucceeded = rebindSucceeded,
                    rebindNoticeMessage = rebindNoticeMessage,
                ),
            )
        }
    }
}
