/*
 * Handles a tap on one feedback chip by storing that chip's option code as the selected code, but
 * ignores taps while a submission is in progress.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackOptionDTO

private class ChipClickHandler(
    private val option: HopuFollowupFeedbackOptionDTO,
    private val submitting: MutableState<Boolean>,
    private val selectedCode: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        if (!isSubmittingFeedback(submitting)) setSelectedFeedbackCode(selectedCode, option.code)
    }
}
