/*
 * Renders the meeting-recording panel as one column: a date button, a status row, a start/stop
 * button and an optional permission message. All state arrives as MutableState holders owned by
 * the caller, so reading their values here makes the panel recompose when the caller or the toggle
 * action changes them. The same holders are passed on to MeetingRecordingToggleAction, which
 * builds the button's click handler. Whether activeSessionId is null splits the panel into an idle
 * look and an active look. Within the active look, activeRecovering selects a third set of texts.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

@Composable
internal fun MeetingRecordingDialogContent(
    showDatePicker: MutableState<Boolean>,
    selectedAppointmentDate: MutableState<String>,
    session: AppSession,
    activeSessionId: MutableState<String?>,
    activeRecovering: MutableState<Boolean>,
    activeDurationSeconds: MutableState<Int>,
    anotherRecordingActive: MutableState<Boolean>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onChanged: () -> Unit,
    permissionMessage: MutableState<String?>,
    meetings: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    localPendingMeetings: MutableState<List<HopuMeetingTaskRecordingDTO>>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The lambda is remembered with showDatePicker as its key, so it is rebuilt only if the
        // caller passes a different holder. Clicking only sets the flag to true; showing the
        // picker is left to whatever reads that flag.
        MeetingDateButton(
            title = "关联日期",
            date = selectedAppointmentDate.value,
            onClick = remember(showDatePicker) { { showDatePicker.value = true } },
            modifier = Modifier.testTag("visitFlow.meeting.datePicker.button")
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(hopuPrimary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The accessibility text checks the session first, so a null id gives the idle
                // text even when activeRecovering is true. The recovering text applies only while
                // a session id exists.
                HopuIcon(
                    imageVector = IosSymbols.GraphicEq,
                    contentDescription = when {
                        activeSessionId.value == null -> "开始会议录音"
                        activeRecovering.value -> "录音恢复中"
                        else -> "录音中"
                    },
                    modifier = Modifier.size(18.dp),
                    tint = hopuPrimary
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The elapsed time shows only while a session id exists; with no session this line
                // shows the idle prompt instead.
                Text(
                    if (activeSessionId.value == null) {
                        "选择日期后开始会议"
                    } else {
                        formatReliableRecordingSeconds(activeDurationSeconds.value)
                    },
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    style = hopuFontSettingsContent
                )
                // The subtitle follows the same order as the icon text: no session, then
                // recovering, then normal recording. For example, an id with activeRecovering
                // false gives the upload-interval text.
                Text(
                    if (activeSessionId.value == null) {
                        "结束后后台转写并自动分配任务"
                    } else if (activeRecovering.value) {
                        "麦克风录音已暂停，正在自动恢复"
                    } else {
                        "每 2 分钟自动上传一个录音分片"
                    },
                    color = hopuWarmGray,
                    style = hopuFontSettingsContent
                )
            }
        }
        // The click handler is the value MeetingRecordingToggleAction returns, built again on each
        // recomposition from the current holders. The button is enabled only when the user id is
        // non-null and not blank and no other recording is active. A null user makes the chain
        // null, and null == true is false, so the button is disabled. Its color is the primary
        // color while idle and the danger color while a session exists.
        Button(
            onClick = MeetingRecordingToggleAction(
                context = context,
                permissionLauncher = permissionLauncher,
                onChanged = onChanged,
                activeSessionId = activeSessionId,
                session = session,
                anotherRecordingActive = anotherRecordingActive,
                selectedAppointmentDate = selectedAppointmentDate,
                permissionMessage = permissionMessage,
                meetings = meetings,
                localPendingMeetings = localPendingMeetings
            ),
            modifier = Modifier
                .height(34.dp)
                .testTag("visitFlow.meeting.recording.toggle"),
            enabled = session.user?.id?.isNotBlank() == true &&
                !anotherRecordingActive.value,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (activeSessionId.value == null) hopuPrimary else hopuDanger
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        ) {
            // The with block calls invoke on the object that MeetingRecordingButtonContent builds
            // from activeSessionId. That object supplies the button's label.
            with(MeetingRecordingButtonContent(activeSessionId)) { invoke() }
        }
        // The message takes space in the column only while it is non-null. It is shown below the
        // button in the danger color.
        permissionMessage.value?.let { message ->
            Text(
                text = message,
                color = hopuDanger,
                style = hopuFontSettingsContent
            )
        }
    }
}
