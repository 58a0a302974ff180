/*
 * Draws the start, stop and retry buttons of the reliable-recording control inside a flow row.
 * Each click handler is an action object built from the states and services it needs. All three
 * actions receive the same reliableActive flag and reliableSummary text. reliableActive also
 * decides which buttons are enabled: start only while it is false, stop only while it is true.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.session.AppSession

/**
 * The MutableState holders are passed to the actions as they are, not as their values, so a click
 * reads and writes the current state.
 */
internal class ReliableRecordingButtons(
    private val reliableActive: MutableState<Boolean>,
    private val context: Context,
    private val reliablePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val session: AppSession,
    private val message: MutableState<String>,
    private val reliableKind: MutableState<ReliableRecordingKind>,
    private val patientId: MutableState<String>,
    private val patientName: MutableState<String>,
    private val appointmentDate: MutableState<String>,
    private val reliableSummary: MutableState<String>,
    private val onChanged: () -> Unit
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // The start button is the only one given the patient fields, the appointment date, the
        // kind, the message and the permission launcher.
        Button(
            onClick = StartReliableRecordingAction(context, reliablePermission, session, message, reliableKind, patientId, patientName, appointmentDate, reliableActive, reliableSummary),
            enabled = !reliableActive.value,
            modifier = Modifier.testTag("recordingUpload.reliable.start.button"),
            content = reliableStartButtonContent
        )
        // onChanged goes only to the stop action, so of these buttons only stopping can notify the
        // caller.
        OutlinedButton(
            onClick = StopReliableRecordingAction(context, onChanged, reliableActive, reliableSummary),
            enabled = reliableActive.value,
            modifier = Modifier.testTag("recordingUpload.reliable.stop.button"),
            content = reliableStopButtonContent
        )
        // Retry has no enabled flag, so it stays clickable whether or not a recording is active.
        TextButton(
            onClick = RecoverReliableRecordingAction(context, reliableActive, reliableSummary),
            modifier = Modifier.testTag("recordingUpload.reliable.retry.button"),
            content = reliableRetryButtonContent
        )
    }
}
