/*
 * Builds a full-screen dialog for recording uploads and diagnostics, plus the small composables
 * and state helpers its content is made of. RecordingUploadDialog owns every field as a remembered
 * MutableState and passes them down to RecordingUploadDialogColumnContent. The phone and meeting
 * chip rows hand those same states to their create, upload and complete actions, and each action
 * writes its outcome back into the shared message state. While the dialog is shown, a one-second
 * loop reads the reliable recorder's upload store and rewrites the summary and active flags.
 * PickedFileButton and AudioCaptureControls turn a picked document or a microphone take into a
 * File or CapturedAudio for whichever caller supplied onResult.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvetec.workbench.android.audio.AndroidAudioRecorder
import com.lorvetec.workbench.android.audio.CapturedAudio
import com.lorvetec.workbench.android.audio.PENDING_SEGMENT_UPLOAD_STATES
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The field helpers that the dialog's actions (PhoneSessionCreator, PhoneSegmentUploader, the
// Phone*Updater listeners, RecordingConfigLoader) call on the dialog's states.
internal fun MutableState<String>.setDialogMessage(value: String) { this.value = value }
/**
 * The session id, duration and patient id readers trim surrounding whitespace before handing the
 * value on; the path reader and the setters pass values through unchanged.
 */
internal fun MutableState<String>.phoneSessionIdOf(): String = value.trim()
internal fun MutableState<String>.setPhoneSessionId(value: String) { this.value = value }
internal fun MutableState<String>.phoneSessionIdPatientOrNull(): String = value.trim()
/**
 * A blank or whitespace-only name falls back to a fixed placeholder, so callers never get an empty
 * name from this reader.
 */
internal fun MutableState<String>.patientNameOrDefault(): String = value.ifBlank { "未命名客户" }
internal fun MutableState<File?>.phoneSegmentFileOf(): File? = value
internal fun MutableState<String>.phoneSegmentPathOf(): String = value
internal fun MutableState<String>.phoneDurationOf(): String = value.trim()
internal fun MutableState<String>.setPhoneDuration(value: String) { this.value = value }
internal fun MutableState<String>.setPhoneSegments(value: String) { this.value = value }

/**
 * The button labels are held as top-level values, so every caller gets the same lambda instance
 * rather than a new one on each composition.
 */
internal val reliableStartButtonContent: @Composable RowScope.() -> Unit = { Text("开始录音") }
internal val reliableStopButtonContent: @Composable RowScope.() -> Unit = { Text("停止录音") }
internal val reliableRetryButtonContent: @Composable RowScope.() -> Unit = { Text("重试上传") }

/** The recording service's queue, read again off the main thread every [intervalMs] while the caller is shown. */
@Composable
internal fun rememberRecordingQueue(intervalMs: Long): ReliableRecordingQueue {
    // A new store object is built on each composition, but only the remembered state and the
    // effect below keep values across recompositions.
    val store = RecordingUploadStore(LocalContext.current)
    // The first read runs synchronously while composing, so the caller gets a real queue at once
    // instead of an empty placeholder.
    val queue = remember { mutableStateOf(store.read()) }
    LaunchedEffect(Unit) {
        // Both the wait and the read run on the IO dispatcher, so the first refresh comes one
        // interval after the first composition. The loop runs until the effect is cancelled when
        // the caller leaves composition.
        while (true) queue.value = withContext(Dispatchers.IO) { delay(intervalMs); store.read() }
    }
    return queue.value
}

/** The reliable recorder's line: whether a session records, and what the upload queue still holds. */
internal fun refreshReliableSummary(
    context: Context,
    reliableActive: MutableState<Boolean>,
    reliableSummary: MutableState<String>,
) {
    // Reads the whole queue once and derives both outputs from that single snapshot, so the flag
    // and the text always agree.
    val queue = RecordingUploadStore(context).read()
    // One session with recordingActive is enough to mark the recorder as busy.
    reliableActive.value = queue.sessions.any { it.recordingActive }
    // A segment counts as pending only if its state is in the shared pending set and it is not
    // blocked; blocked segments are counted separately below.
    val pending = queue.segments.count { it.state in PENDING_SEGMENT_UPLOAD_STATES && !it.uploadBlocked }
    // The blocked count adds blocked segments to sessions that have a non-blank
    // completionBlockedReason. For example, 1 blocked segment and 1 such session gives 2.
    val blocked = queue.segments
        .count { it.uploadBlocked } + queue.sessions.count { it.completionBlockedReason.isNotBlank() }
    // The branches are checked in order: an active recording wins even when sessions are queued,
    // and its text shows the total number of saved segments whatever their state. Example: 2 idle
    // sessions, 3 pending segments and a blocked count of 2 give the pending line with the retry
    // suffix. A blocked count of 0 drops the suffix.
    reliableSummary.value = when {
        reliableActive.value -> "正在录音 · 已保存 ${queue.segments.size} 个分片"
        // An empty session list reports nothing to upload even if segments are still present,
        // because segments are only counted in the last branch.
        queue.sessions.isEmpty() -> "没有待上传的录音"
        else -> "待上传 ${queue.sessions.size} 段录音、$pending 个分片" + if (blocked > 0) "，$blocked 项需手动重试" else ""
    }
}

@Composable
internal fun SectionTitle(title: String) = Text(
    title,
    color = hopuInk,
    style = hopuFontHeadline,
    fontWeight = FontWeight.SemiBold,
)

/** Picks a file of [mimeType] and hands a copy in the cache (null when nothing was picked). */
@Composable
internal fun PickedFileButton(
    label: String,
    mimeType: String,
    prefix: String,
    extension: String,
    onResult: (File?) -> Unit,
) {
    val context = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    // A cancelled pick delivers a null uri, so onResult(null) is called and no file is created.
    // Any earlier error text is cleared first in both cases.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        error.value = null
        onResult(uri?.let { picked ->
            val file = File(context.cacheDir, "$prefix-${System.currentTimeMillis()}$extension")
            // A null input stream makes the non-null assertion throw, which is caught here like
            // any copy failure. The partial file is deleted, the error text is set and onResult
            // receives null.
            runCatching {
                file.also { file ->
                    context.contentResolver.openInputStream(picked)!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                }
            }.onFailure { file.delete(); error.value = "文件读取失败，请重试" }.getOrNull()
        })
    }
    // The mime type passed to launch filters the system picker, for example audio types for a
    // segment pick.
    OutlinedButton(
        { picker.launch(mimeType) },
        Modifier.fillMaxWidth().testTag("recordingUpload.$prefix.pick.button"),
    ) {
        Text(label)
    }
    // The error line stays until the next pick result arrives.
    error.value?.let { Text(it, color = hopuDanger, style = hopuFontFootnote) }
}

/** Records one segment with the microphone (AndroidAudioRecorder): a tap starts, the next stops and hands it over. */
@Composable
internal fun AudioCaptureControls(label: String, prefix: String, onResult: (CapturedAudio) -> Unit) {
    val context = LocalContext.current
    // The recorder is remembered, so a single instance lives as long as this control stays in
    // composition.
    val recorder = remember { AndroidAudioRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // If the control leaves composition mid-take, the recording is stopped and any result is still
    // delivered. A stop failure here is silently dropped because no UI remains to show it.
    DisposableEffect(recorder) {
        onDispose {
            if (recording.value) {
                recording.value = false
                runCatching { recorder.stop() }.onSuccess { it?.let(onResult) }
            }
        }
    }
    OutlinedButton(
        onClick = {
            error.value = null
            if (recording.value) {
                // The flag is cleared before stop is called, so even a failed stop leaves the
                // button ready to start a new take.
                recording.value = false
                // stop may return null; in that case onResult is not called and no error is shown.
                runCatching { recorder.stop() }.onSuccess { it?.let(onResult) }.onFailure { error.value = "录音保存失败，请重试" }
            } else {
                // The flag turns true only after start succeeds, so a failed start leaves the
                // button in its record state with an explanatory message.
                runCatching { recorder.start(prefix) }.onSuccess { recording.value = true }.onFailure {
                    error.value = recordingStartFailureText(it)
                }
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("recordingUpload.$prefix.capture.button"),
    ) { Text(if (recording.value) "停止$label" else "录制$label") }
    error.value?.let { Text(it, color = hopuDanger, style = hopuFontFootnote) }
}

/**
 * A SecurityException is reported as missing microphone permission; every other start failure gets
 * the device-busy message.
 */
private fun recordingStartFailureText(error: Throwable) =
    if (error is SecurityException) "没有录音权限，请在系统设置中开启麦克风权限后重试。" else "录音设备启动失败，请确认麦克风未被其他应用占用后重试。"

/**
 * The phone-session actions: create (PhoneSessionCreatorLauncher), upload a segment (PhoneSegmentUploader), complete.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PhoneRecordingChips(
    scope: CoroutineScope,
    phoneSessionIdState: MutableState<String>,
    session: AppSession,
    patientIdState: MutableState<String>,
    patientNameState: MutableState<String>,
    onChanged: () -> Unit,
    messageState: MutableState<String>,
    phoneSegmentFileState: MutableState<File?>,
    phoneSegmentPathState: MutableState<String>,
    phoneDurationState: MutableState<String>,
    phoneSegmentsState: MutableState<String>,
) {
    // PhoneSessionCreatorLauncher is built with the states it reads and writes, and the result
    // serves directly as the click handler.
    Button(
        PhoneSessionCreatorLauncher(
            scope,
            phoneSessionIdState,
            session,
            patientIdState,
            patientNameState,
            onChanged,
            messageState,
        ),
        Modifier.testTag("recordingUpload.phone.create.button"),
    ) {
        Text("创建电话会话")
    }
    OutlinedButton(
        {
            // The uploader object is created on each click and then invoked with the launched
            // coroutine's scope as its argument.
            scope.launch {
                PhoneSegmentUploader(
                    phoneSegmentFileState,
                    phoneSegmentPathState,
                    session,
                    phoneSessionIdState,
                    phoneDurationState,
                    onChanged,
                    messageState,
                )(this)
            }
        },
        Modifier.testTag("recordingUpload.phone.uploadSegment.button"),
    ) {
        Text("上传分段")
    }
    // Completes the phone session with whatever is in the fields, and unlike the meeting row it
    // sends the id without a blank check. A duration that is not an integer is sent as 0, and a
    // non-integer segment count as 1.
    OutlinedButton({
        scope.launch {
            runCatching {
                // The date is sent as ISO-8601 text (yyyy-MM-dd) from the device's current date.
                session.api.completePhoneRecordingSession(
                    phoneSessionIdState.phoneSessionIdOf(),
                    phoneDurationState.phoneDurationOf().toIntOrNull() ?: 0,
                    phoneSegmentsState.value.toIntOrNull() ?: 1,
                    LocalDate.now().toString(),
                )
            }.onSuccess { messageState.setDialogMessage("电话录音会话已完成"); onChanged() }
                .onFailure { messageState.setDialogMessage("电话录音会话完成失败：${it.message ?: "请稍后重试"}") }
        }
    }, Modifier.testTag("recordingUpload.phone.complete.button")) { Text("完成会话") }
}

/**
 * The meeting-task actions: create (RecordingUploadCreateSession), upload a segment (RecordingUploadSegmentUpload),
 * complete.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.MeetingRecordingChips(
    scope: CoroutineScope,
    meetingStartedAtState: MutableState<String>,
    session: AppSession,
    appointmentDateState: MutableState<String>,
    onChanged: () -> Unit,
    meetingIdState: MutableState<String>,
    messageState: MutableState<String>,
    meetingSegmentFileState: MutableState<File?>,
    meetingSegmentPathState: MutableState<String>,
    meetingDurationState: MutableState<String>,
    meetingSegmentsState: MutableState<String>,
) {
    // Unlike the phone row, both the create and the upload actions here are built into click
    // handlers directly, each given the shared scope.
    Button(
        RecordingUploadCreateSession(
            scope,
            meetingStartedAtState,
            session,
            appointmentDateState,
            onChanged,
            meetingIdState,
            messageState,
        ),
        Modifier.testTag("recordingUpload.meeting.create.button"),
    ) {
        Text("创建面诊会话")
    }
    OutlinedButton(
        RecordingUploadSegmentUpload(
            scope,
            meetingSegmentFileState,
            meetingSegmentPathState,
            meetingIdState,
            session,
            appointmentDateState,
            meetingStartedAtState,
            meetingDurationState,
            onChanged,
            messageState,
        ),
        Modifier.testTag("recordingUpload.meeting.uploadSegment.button"),
    ) {
        Text("上传分段")
    }
    OutlinedButton({
        scope.launch {
            // A blank meeting id stops the action before any network call and only sets a prompt.
            // return@launch returns the Unit from setDialogMessage.
            if (meetingIdState.value.isBlank()) return@launch messageState.setDialogMessage("请先创建面诊录音会话")
            runCatching {
                session.api.completeMeetingTaskRecording(
                    meetingIdState.value,
                    meetingDurationState.value.toIntOrNull() ?: 0,
                    meetingSegmentsState.value.toIntOrNull() ?: 1,
                    LocalDate.now().toString(),
                )
            }.onSuccess { messageState.setDialogMessage("面诊录音会话已完成"); onChanged() }
                .onFailure { messageState.setDialogMessage("面诊录音会话完成失败：${it.message ?: "请稍后重试"}") }
        }
    }, Modifier.testTag("recordingUpload.meeting.complete.button")) { Text("完成会话") }
}

/**
 * The recording upload / diagnostics dialog of the Recordings module: the clinic's recording config,
 * the reliable segmented recorder (SegmentedRecordingService and its upload queue), and manual phone
 * and meeting-task uploads. [onChanged] reloads the module's list.
 */
@Composable
internal fun RecordingUploadDialog(session: AppSession, onChanged: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All dialog fields are remembered here, so they reset each time the dialog leaves and
    // re-enters composition.
    val message = remember { mutableStateOf("") }
    val reliableKind = remember { mutableStateOf(ReliableRecordingKind.PHONE) }
    val reliableSummary = remember { mutableStateOf("") }
    val reliableActive = remember { mutableStateOf(false) }
    // Only a denial is handled here: it sets the shared message, while a grant does nothing more
    // in this code.
    val reliablePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) message.value = "没有录音权限，请在系统设置中开启麦克风权限后重试。"
    }
    val patientId = remember { mutableStateOf("") }
    val patientName = remember { mutableStateOf("") }
    val appointmentDate = remember { mutableStateOf("") }
    val phoneSessionId = remember { mutableStateOf("") }
    val phoneSegmentPath = remember { mutableStateOf("") }
    val phoneDuration = remember { mutableStateOf("") }
    val phoneSegments = remember { mutableStateOf("") }
    val meetingId = remember { mutableStateOf("") }
    val meetingStartedAt = remember { mutableStateOf("") }
    val meetingSegmentPath = remember { mutableStateOf("") }
    val meetingDuration = remember { mutableStateOf("") }
    val meetingSegments = remember { mutableStateOf("") }
    val phoneSegmentFile = remember { mutableStateOf<File?>(null) }
    val meetingSegmentFile = remember { mutableStateOf<File?>(null) }
    // The queue changes under the service and the worker; the summary follows it while the dialog is open.
    LaunchedEffect(Unit) {
        while (true) {
            refreshReliableSummary(context, reliableActive, reliableSummary)
            delay(1_000)
        }
    }
    // Turning off the platform default width lets the Surface below fill the whole screen instead
    // of a centred window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().testTag("recordingUpload.dialog"), color = hopuBackground) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                    HopuCapsuleButton(
                        "关闭",
                        Modifier.align(Alignment.CenterStart).testTag("recordingUpload.close.button"),
                        onClick = onDismiss,
                    )
                    Text("录音上传与诊断", Modifier.align(Alignment.Center), color = hopuInk, style = hopuFontHeadline)
                }
                // weight(1f) gives the scrolling body all the height left under the header, so the
                // close button stays fixed while the content scrolls.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    RecordingUploadDialogColumnContent(
                        message,
                        scope,
                        session,
                        reliableKind,
                        reliableSummary,
                        reliableActive,
                        context,
                        reliablePermission,
                        patientId,
                        patientName,
                        appointmentDate,
                        onChanged,
                        phoneSessionId,
                        phoneSegmentFile,
                        phoneSegmentPath,
                        phoneDuration,
                        phoneSegments,
                        meetingId,
                        meetingStartedAt,
                        meetingSegmentFile,
                        meetingSegmentPath,
                        meetingDuration,
                        meetingSegments,
                    )
                }
            }
        }
    }
}
