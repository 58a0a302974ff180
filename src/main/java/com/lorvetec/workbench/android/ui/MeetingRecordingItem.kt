/*
 * Places the meeting recording controls in one full-width, rounded, lightly tinted surface that
 * serves as a single lazy-list item. The class stores no logic of its own. It passes each shared
 * state and callback unchanged to MeetingRecordingDialogContent. The caller therefore owns the
 * date picker, active-session, duration, permission and meeting-list state, and that content
 * shares the same objects.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * Build it with the same MutableState instances the screen reads, so writes made by the dialog
 * content show up in the rest of the screen.
 */
internal class MeetingRecordingItem(
    private val showDatePicker: MutableState<Boolean>,
    private val selectedAppointmentDate: MutableState<String>,
    private val session: AppSession,
    private val activeSessionId: MutableState<String?>,
    private val activeRecovering: MutableState<Boolean>,
    private val activeDurationSeconds: MutableState<Int>,
    private val anotherRecordingActive: MutableState<Boolean>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onChanged: () -> Unit,
    private val permissionMessage: MutableState<String?>,
    private val meetings: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    private val localPendingMeetings: MutableState<List<HopuMeetingTaskRecordingDTO>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // An alpha of 0.08 leaves only a faint hopuWarmGray wash behind the controls.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = hopuWarmGray.copy(alpha = 0.08f),
            content = { MeetingRecordingDialogContent(showDatePicker, selectedAppointmentDate, session, activeSessionId, activeRecovering, activeDurationSeconds, anotherRecordingActive, context, permissionLauncher, onChanged, permissionMessage, meetings, localPendingMeetings) },
        )
    }
}
