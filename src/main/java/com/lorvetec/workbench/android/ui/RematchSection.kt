/*
 * Shows the appointment-date picker button and the rematch button, sharing state with
 * OpenDatePickerAction, RematchAction and RematchResultHandler. The date button only opens the
 * picker. The rematch button sends the currently selected date through onRematch. A
 * RematchResultHandler later clears isRematching and stores the returned message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class RematchSection(
    private val meetingActionInProgress: Boolean,
    private val isLocalPendingMeeting: Boolean,
    private val showDatePicker: MutableState<Boolean>,
    private val canRematchMeeting: Boolean,
    private val isRematching: MutableState<Boolean>,
    private val meetingActionMessage: MutableState<String?>,
    private val onRematch: (String, (String) -> Unit) -> Unit,
    private val appointmentDate: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The date is read once per composition, so the button label follows changes to
        // appointmentDate.
        val selectedAppointment = appointmentDate.value
        // The date button is disabled while another meeting action is running or the meeting is
        // still local and pending.
        MeetingDateButton(
            "关联日期",
            selectedAppointment,
            remember(showDatePicker) { OpenDatePickerAction(showDatePicker) },
            Modifier.testTag("meeting.appointmentDate.button"),
            !meetingActionInProgress && !isLocalPendingMeeting
        )
        // isRematching drives both the busy label and the busy indicator. The button is enabled
        // only when rematching is allowed and no other action is in progress.
        MeetingPrimaryButton(
            if (isRematching.value) "正在重新匹配" else "按当前日期重新生成任务",
            isRematching.value,
            canRematchMeeting && !meetingActionInProgress,
            Modifier.testTag("meeting-rematch-button"),
            remember(isRematching, meetingActionMessage, onRematch, appointmentDate) {
                RematchAction(
                    onRematch,
                    isRematching,
                    meetingActionMessage,
                    appointmentDate
                )
            }
        )
        // Explains why the rematch button is disabled when canRematchMeeting is false.
        if (!canRematchMeeting) {
            Text(
                text = "会议处理中或暂无转写时暂不可重新匹配。",
                style = hopuFontCaption,
                color = hopuWarmGray
            )
        }
    }
}
