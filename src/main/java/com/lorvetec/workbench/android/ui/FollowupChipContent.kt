/*
 * Draws one feedback chip for an option within its group. It derives the retry and stop flags, the
 * selection, the enabled state and a per-option key from the group and the shared state, and sends
 * taps to ChipClickHandler.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackGroupDTO
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackOptionDTO

private class FollowupChipContent(
    private val selectedCode: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) : @Composable (HopuFollowupFeedbackOptionDTO, HopuFollowupFeedbackGroupDTO) -> Unit {
    @Composable
    override fun invoke(
        option: HopuFollowupFeedbackOptionDTO,
        group: HopuFollowupFeedbackGroupDTO,
    ) {
        val label = (option.label)
        // Only exact outcome strings match, so any other outcome leaves both retry and stop false.
        val retry = group.outcome == "retry"
        val stop = group.outcome == "stop"
        val selected = selectedFeedbackCode(selectedCode) == option.code
        val enabled = !isSubmittingFeedback(submitting)
        val chipKey = "followupPlan.feedback.${option.code}"
        // The handler is keyed on option, so each chip keeps its own handler across
        // recompositions.
        val onClick = remember(option) {
            ChipClickHandler(option, submitting, selectedCode)
        }
        FollowupChoiceChip(label, retry, stop, selected, enabled, chipKey, onClick)
    }
}
