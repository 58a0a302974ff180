/*
 * Callback that resets the shared visit flow meeting request int state to zero; repeated calls
 * leave it at zero.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class ResetVisitFlowMeetingRequest(
    private val visitFlowMeetingRequestDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        visitFlowMeetingRequestDelegate.intValue = 0
    }

}
