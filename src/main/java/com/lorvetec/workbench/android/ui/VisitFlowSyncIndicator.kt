/*
 * Composable content for the visit-flow sync button. While an external sync is running it draws an
 * 18dp progress spinner with a 2dp stroke; otherwise it draws a refresh icon. Both are tinted with
 * hopuInk.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class VisitFlowSyncIndicator(
    private val visitFlowExternalSyncing: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Because the flag is read during composition, the indicator is redrawn whenever that flag
        // changes.
        if (isVisitFlowExternalSyncing(visitFlowExternalSyncing)) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = hopuInk,
                strokeWidth = 2.dp,
            )
        } else {
            HopuIcon(IosSymbols.Refresh, "同步预约", tint = hopuInk)
        }
    }
}
