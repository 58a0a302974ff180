/*
 * Callback that resets the shared visit flow sync request int state to zero; repeated calls leave
 * it at zero.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class ResetVisitFlowSyncRequest(
    private val visitFlowSyncRequestDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        visitFlowSyncRequestDelegate.intValue = 0
    }

}
