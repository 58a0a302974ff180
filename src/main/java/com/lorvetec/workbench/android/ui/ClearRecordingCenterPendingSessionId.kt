/*
 * Callback that clears the pending Recordings session id by setting its shared state back to null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ClearRecordingCenterPendingSessionId(
    private val recordingCenterPendingSessionIdDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        recordingCenterPendingSessionIdDelegate.value = null
    }

}
