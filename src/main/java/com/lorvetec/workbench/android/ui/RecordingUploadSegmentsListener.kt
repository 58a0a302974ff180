/*
 * Stores each value it is given into the shared meetingSegments state, replacing the previous text
 * without any parsing.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RecordingUploadSegmentsListener(
    private val meetingSegments: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        meetingSegments.value = value
    }
}
