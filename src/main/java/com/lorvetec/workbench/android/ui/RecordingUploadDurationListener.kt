/*
 * Copies each duration value it receives into the shared state, which the segment upload later
 * parses as whole seconds.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RecordingUploadDurationListener(
    private val meetingDuration: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        meetingDuration.value = value
    }
}
