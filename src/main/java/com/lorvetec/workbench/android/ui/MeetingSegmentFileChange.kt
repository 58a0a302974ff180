/*
 * Records a picked segment file and copies its absolute path into the path text, keeping both
 * states in agreement.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal fun meetingSegmentFileChange(meetingSegmentFile: MutableState<File?>, meetingSegmentPath: MutableState<String>): (File) -> Unit = { file ->
    meetingSegmentFile.value = file
    meetingSegmentPath.value = file.absolutePath
}
