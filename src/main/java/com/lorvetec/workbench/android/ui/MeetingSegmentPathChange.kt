package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.io.File

// A manually typed path no longer refers to a picked or recorded file.
internal fun meetingSegmentPathChange(meetingSegmentPath: MutableState<String>, meetingSegmentFile: MutableState<File?>): (String) -> Unit = {
    meetingSegmentPath.value = it
    meetingSegmentFile.value = null
}
