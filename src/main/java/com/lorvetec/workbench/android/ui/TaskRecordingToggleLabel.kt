/*
 * Composable label for the record toggle button that picks its text from three shared flags.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskRecordingToggleLabel(
    private val isRecording: MutableState<Boolean>,
    private val completionQueued: MutableState<Boolean>,
    private val recordingCompleted: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            when {
                isRecording.value -> "停止并后台上传"
                completionQueued.value -> "录音处理中"
                recordingCompleted.value -> "录音已结束"
                else -> "开始录音"
            },
        )
    }
}
