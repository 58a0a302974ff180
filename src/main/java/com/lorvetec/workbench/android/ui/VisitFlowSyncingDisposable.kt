/*
 * When the owning Compose effect is disposed, tells the caller that external syncing has stopped
 * by passing false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VisitFlowSyncingDisposable(
    private val onExternalSyncingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onExternalSyncingChanged(false)
    }
}
