/*
 * Binds one RecordingState to a callback, giving a no-argument function that reports that state on
 * each call.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.RecordingState

private class RecordingStateSelect(
    private val onSelectedStateChange: (RecordingState) -> Unit,
    private val state: RecordingState,
) : () -> Unit {
    override fun invoke() {
        onSelectedStateChange(state)
    }
}
