package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

/**
 * Both values are captured when built, so a handler built before the selection changed uses them
 * as they were.
 */
private class SubmitClickHandler(
    private val stopSelected: Boolean,
    private val current: HopuFollowupItemDetailDTO,
    private val submitNow: Function0<Unit>,
    private val confirmingStop: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // A stop outcome on a finished item asks for confirmation before submitting.
        if (stopSelected && current.isDone) setConfirmingStop(confirmingStop, true) else submitNow()
    }
}
