/*
 * Renders the body of a recording-upload dialog into the caller's column in three parts: a
 * segmented "reliable" recorder, a phone-recording segment form and a meeting-recording segment
 * form. All form data lives in MutableState objects owned by the caller. This function reads them
 * during composition and writes them only from input callbacks, and recomposition shows each
 * change. Several states are shared across sections. The patient id and name feed both the
 * reliable recorder and the phone chips, and the appointment date feeds both the reliable recorder
 * and the meeting chips. The actions themselves are left to helper factories that receive the same
 * states, plus scope, session and messageState.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An extension on ColumnScope, so a caller can place it inside any Column and its children stack
 * in the order written. The opt-in is needed for FlowRow. onChanged is never called here; it is
 * only passed on to ReliableRecordingButtons and the two chip rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.RecordingUploadDialogColumnContent(messageState: MutableState<String>, scope: CoroutineScope, session: AppSession, reliableKindState: MutableState<ReliableRecordingKind>, reliableSummaryState: MutableState<String>, reliableActiveState: MutableState<Boolean>, context: Context, reliablePermission: ManagedActivityResultLauncher<String, Boolean>, patientIdState: MutableState<String>, patientNameState: MutableState<String>, appointmentDateState: MutableState<String>, onChanged: () -> Unit, phoneSessionIdState: MutableState<String>, phoneSegmentFileState: MutableState<File?>, phoneSegmentPathState: MutableState<String>, phoneDurationState: MutableState<String>, phoneSegmentsState: MutableState<String>, meetingIdState: MutableState<String>, meetingStartedAtState: MutableState<String>, meetingSegmentFileState: MutableState<File?>, meetingSegmentPathState: MutableState<String>, meetingDurationState: MutableState<String>, meetingSegmentsState: MutableState<String>) {
        // The status line is shown only while messageState is non-blank, so setting it to an empty
        // or whitespace string hides it. messageState is also given to the config launcher, the
        // reliable buttons and both chip rows, so any text they store in it appears here.
        if (messageState.value.isNotBlank()) {
                Text(
                    text = messageState.value,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
            SectionTitle("电话录音")
            // RecordingConfigLauncher is called during composition and its return value becomes
            // the click handler. The button only invokes that handler.
            OutlinedButton(
                onClick = RecordingConfigLauncher(scope, session, messageState),
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.config.button")
            ) { ->
                Text(
                    text = "查看上传配置",
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            SectionTitle("可靠分片录音")
            // This help text is a fixed literal. The 120-second interval it mentions is not read
            // from, or passed to, any code in this function.
            Text(
                text = "前台服务每 120 秒自动切片；文件和上传队列持久保存，断网或 App 重启后由 WorkManager 自动续传，全部上传后服务端自动合并。",
                style = MaterialTheme.typography.bodySmall
            )
            // The two chips act as a single-choice toggle. Each click writes its own kind into
            // reliableKindState, and each chip's selection comes from an equality check. When the
            // state is PHONE or MEETING, exactly one chip shows as selected, and clicking the
            // selected chip again leaves the state as it is.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilterChip(
                    selected = reliableKindState.value == ReliableRecordingKind.PHONE,
                    onClick = {
                        reliableKindState.value = ReliableRecordingKind.PHONE
                    },
                    label = {
                        Text(
                            text = "电话",
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center
                        )
                    }
                )
                FilterChip(
                    selected = reliableKindState.value == ReliableRecordingKind.MEETING,
                    onClick = {
                        reliableKindState.value = ReliableRecordingKind.MEETING
                    },
                    label = {
                        Text(
                            text = "面诊",
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center
                        )
                    }
                )
            }
            // Shows reliableSummaryState as it is, with no placeholder text when it is empty. The
            // test tag lets UI tests read the summary.
            Text(
                text = reliableSummaryState.value,
                modifier = Modifier.testTag("recordingUpload.reliable.summary"),
                color = MaterialTheme.colorScheme.secondary
            )
            // ReliableRecordingButtons is a factory. It is called with the states, and its result
            // is invoked with this FlowRow's scope as the argument, which places its buttons in
            // this row. It gets the permission launcher, context, reliableActiveState and the
            // patient and appointment states. The latter are the same objects edited by the form
            // fields below, so those fields also supply its inputs.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ->
                ReliableRecordingButtons(
                    reliableActiveState,
                    context,
                    reliablePermission,
                    session,
                    messageState,
                    reliableKindState,
                    patientIdState,
                    patientNameState,
                    appointmentDateState,
                    reliableSummaryState,
                    onChanged,
                )(this)
            }
            // The phone session id has its own state. The patient id and name fields that follow
            // write the states shared with the reliable recorder and the phone chips, so one edit
            // changes what both sides see.
            OutlinedTextField(
                value = phoneSessionIdState.value,
                onValueChange = { value ->
                    phoneSessionIdState.value = value
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.phone.sessionId.field"),
                label = {
                    Text(
                        text = "电话会话ID",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            // The text is stored exactly as typed. No trimming or validation happens in this
            // function.
            OutlinedTextField(
                value = patientIdState.value,
                onValueChange = { value ->
                    patientIdState.value = value
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.phone.patientId.field"),
                label = {
                    Text(
                        text = "patient / existing id",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            OutlinedTextField(
                value = patientNameState.value,
                onValueChange = { value ->
                    patientNameState.value = value
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.phone.patientName.field"),
                label = {
                    Text(
                        text = "patient_name",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            // A picked file stores both the File and its absolute path. A null result sets the
            // File state to null and the path to an empty string through orEmpty, so the two
            // states agree.
            PickedFileButton(
                label = "选择电话录音分片",
                mimeType = "audio/*",
                prefix = "phone-segment",
                extension = ".m4a",
                onResult = { file ->
                    phoneSegmentFileState.value = file
                    phoneSegmentPathState.value = file?.absolutePath.orEmpty()
                }
            )
            // PhoneSegmentCaptured receives the file, path and duration states and returns the
            // capture callback. The meeting section below writes the same three states in an
            // inline lambda instead.
            AudioCaptureControls(
                label = "电话录音分片",
                prefix = "phone-segment-recording",
                onResult = PhoneSegmentCaptured(phoneSegmentFileState, phoneSegmentPathState, phoneDurationState)
            )
            // Any manual edit of the path sets the File state to null. This keeps the File state
            // from pointing at a different file than the path text shows, and after such an edit
            // only the typed path is left. Both path fields share this label and differ only by
            // test tag.
            OutlinedTextField(
                value = phoneSegmentPathState.value,
                onValueChange = { value ->
                    phoneSegmentPathState.value = value
                    phoneSegmentFileState.value = null
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.phone.segmentPath.field"),
                label = {
                    Text(
                        text = "录音分片路径",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            // Both fields use weight(1f), so they split the row width evenly whatever their
            // contents.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Edits go through the handler that PhoneDurationUpdater returns. The meeting
                // duration field below stores raw text instead, so the two sections can treat the
                // same input differently.
                OutlinedTextField(
                    value = phoneDurationState.value,
                    onValueChange = PhoneDurationUpdater(phoneDurationState),
                    modifier = Modifier.weight(1f).testTag("recordingUpload.phone.duration.field"),
                    label = {
                        Text(
                            text = "秒",
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center
                        )
                    }
                )
                // The segment count also goes through a factory-built handler,
                // PhoneSegmentsUpdater. Its meeting counterpart stores raw text.
                OutlinedTextField(
                    value = phoneSegmentsState.value,
                    onValueChange = PhoneSegmentsUpdater(phoneSegmentsState),
                    modifier = Modifier.weight(1f).testTag("recordingUpload.phone.segments.field"),
                    label = {
                        Text(
                            text = "分片数",
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center
                        )
                    }
                )
            }
            // PhoneRecordingChips receives every phone form state plus the shared patient states,
            // scope, session, onChanged and messageState. The row itself holds no logic; all the
            // phone actions live in the helper.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ->
                PhoneRecordingChips(scope = scope, phoneSessionIdState = phoneSessionIdState, session = session, patientIdState = patientIdState, patientNameState = patientNameState, onChanged = onChanged, messageState = messageState, phoneSegmentFileState = phoneSegmentFileState, phoneSegmentPathState = phoneSegmentPathState, phoneDurationState = phoneDurationState, phoneSegmentsState = phoneSegmentsState)
            }
            // The meeting section repeats the phone section's structure. Its appointment date
            // field writes the same state that was passed to ReliableRecordingButtons above.
            SectionTitle("面诊任务录音")
            OutlinedTextField(
                value = appointmentDateState.value,
                onValueChange = { value ->
                    appointmentDateState.value = value
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.meeting.appointmentDate.field"),
                label = {
                    Text(
                        text = "appointment_date",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            // The labels show raw key names. The values are kept as untyped strings, and nothing
            // here parses the id or the start time.
            OutlinedTextField(
                value = meetingIdState.value,
                onValueChange = { value ->
                    meetingIdState.value = value
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.meeting.id.field"),
                label = {
                    Text(
                        text = "tencent_meeting_id",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            OutlinedTextField(
                value = meetingStartedAtState.value,
                onValueChange = { value ->
                    meetingStartedAtState.value = value
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.meeting.startedAt.field"),
                label = {
                    Text(
                        text = "meeting_info.start_time",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            // The selection is handled the same way as in the phone picker: a null result clears
            // the File and empties the path. Only the prefix differs, so the chosen files are
            // named apart from phone segments.
            PickedFileButton(
                label = "选择面诊录音分片",
                mimeType = "audio/*",
                prefix = "meeting-segment",
                extension = ".m4a",
                onResult = { file ->
                    meetingSegmentFileState.value = file
                    meetingSegmentPathState.value = file?.absolutePath.orEmpty()
                }
            )
            // The capture result carries a non-null file, so the path is set without orEmpty. Its
            // durationSeconds becomes a decimal string; for example, a value of 95 is stored as
            // "95" and replaces whatever the user typed in the duration field.
            AudioCaptureControls(
                label = "面诊录音分片",
                prefix = "meeting-segment-recording",
                onResult = { result ->
                    meetingSegmentFileState.value = result.file
                    meetingSegmentPathState.value = result.file.absolutePath
                    meetingDurationState.value = result.durationSeconds.toString()
                }
            )
            // Editing the text here also sets meetingSegmentFileState to null, following the same
            // rule as the phone path field. A manually entered path then has no File object behind
            // it.
            OutlinedTextField(
                value = meetingSegmentPathState.value,
                onValueChange = { value ->
                    meetingSegmentPathState.value = value
                    meetingSegmentFileState.value = null
                },
                modifier = Modifier.fillMaxWidth().testTag("recordingUpload.meeting.segmentPath.field"),
                label = {
                    Text(
                        text = "录音分片路径",
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Stored as typed, unlike the phone duration. A later capture overwrites this
                // value, while a picked file leaves it unchanged.
                OutlinedTextField(
                    value = meetingDurationState.value,
                    onValueChange = { value ->
                        meetingDurationState.value = value
                    },
                    modifier = Modifier.weight(1f).testTag("recordingUpload.meeting.duration.field"),
                    label = {
                        Text(
                            text = "秒",
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center
                        )
                    }
                )
                // The segment count is free text as well, so non-numeric input reaches
                // MeetingRecordingChips unchanged.
                OutlinedTextField(
                    value = meetingSegmentsState.value,
                    onValueChange = { value ->
                        meetingSegmentsState.value = value
                    },
                    modifier = Modifier.weight(1f).testTag("recordingUpload.meeting.segments.field"),
                    label = {
                        Text(
                            text = "分片数",
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center
                        )
                    }
                )
            }
            // MeetingRecordingChips gets the meeting states, the shared appointment date, scope,
            // session, onChanged and messageState. It gets no patient states, so it cannot read
            // the patient id or name.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ->
                MeetingRecordingChips(scope = scope, meetingStartedAtState = meetingStartedAtState, session = session, appointmentDateState = appointmentDateState, onChanged = onChanged, meetingIdState = meetingIdState, messageState = messageState, meetingSegmentFileState = meetingSegmentFileState, meetingSegmentPathState = meetingSegmentPathState, meetingDurationState = meetingDurationState, meetingSegmentsState = meetingSegmentsState)
            }
}
