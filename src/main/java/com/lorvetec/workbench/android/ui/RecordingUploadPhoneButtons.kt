/*
 * Adds three buttons to a flow row that create a phone recording session, upload segments to it
 * and complete it through session.api. Each click launches a coroutine in the given scope and
 * wraps the call in runCatching. Every call reports its outcome through message and calls
 * onChanged only on success. The id saved on creation is what the upload and complete buttons
 * send, so a session must be created first.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.RecordingUploadPhoneButtons(scope: CoroutineScope, phoneSessionId: MutableState<String>, session: AppSession, patientId: MutableState<String>, patientName: MutableState<String>, onChanged: () -> Unit, message: MutableState<String>, phoneSegmentFile: MutableState<File?>, phoneSegmentPath: MutableState<String>, phoneDuration: MutableState<String>, phoneSegments: MutableState<String>) {
    Button(
        modifier = Modifier.testTag("recordingUpload.phone.create.button"),
        onClick = {
            scope.launch {
                val result = runCatching {
                    session.api.createPhoneRecordingSession(
                        patientId = patientId.value,
                        patientNameSnapshot = patientName.value.ifBlank { null },
                    )
                }
                result.onSuccess {
                    // Later upload and complete clicks read this id.
                    phoneSessionId.value = it.session.id
                    message.value = "电话录音会话已创建"
                    onChanged()
                }.onFailure {
                    message.value = "电话录音会话创建失败：${it.message ?: "请稍后重试"}"
                }
            }
        },
    ) { Text("创建电话会话") }
    OutlinedButton(
        modifier = Modifier.testTag("recordingUpload.phone.uploadSegment.button"),
        onClick = { scope.launch { uploadPhoneSegment(phoneSegmentFile, phoneSegmentPath, session, phoneSessionId, phoneDuration, onChanged, message) } },
    ) { Text("上传分段") }
    OutlinedButton(
        modifier = Modifier.testTag("recordingUpload.phone.complete.button"),
        onClick = {
            scope.launch {
                val result = runCatching {
                    session.api.completePhoneRecordingSession(
                        sessionId = phoneSessionId.value,
                        totalDuration = phoneDuration.value.toIntOrNull() ?: 0,
                        segmentCount = phoneSegments.value.toIntOrNull() ?: 1,
                        callEndedAt = LocalDate.now().toString(),
                    )
                }
                result.onSuccess {
                    message.value = "电话录音会话已完成"
                    onChanged()
                }.onFailure {
                    message.value = "电话录音会话完成失败：${it.message ?: "请稍后重试"}"
                }
            }
        },
    ) { Text("完成会话") }
}

/**
 * Uploads the selected segment file to the current phone session and reports the result in
 * message.
 */
private suspend fun uploadPhoneSegment(phoneSegmentFile: MutableState<File?>, phoneSegmentPath: MutableState<String>, session: AppSession, phoneSessionId: MutableState<String>, phoneDuration: MutableState<String>, onChanged: () -> Unit, message: MutableState<String>) {
    val segmentFile = phoneSegmentFile.value
    // Returns without setting any message when no file is selected or no session id exists yet.
    if (segmentFile == null || phoneSessionId.value.isBlank()) return
    runCatching {
        session.api.uploadPhoneRecordingSegment(
            sessionId = phoneSessionId.value,
            durationSeconds = phoneDuration.value.toIntOrNull() ?: 1,
            audioPath = phoneSegmentPath.value,
            segmentFile = segmentFile,
        )
    }.onSuccess {
        message.value = "分段音频已上传"
        onChanged()
    }.onFailure {
        message.value = "分段音频上传失败：${it.message ?: "请稍后重试"}"
    }
}
