/*
 * Click callback that starts switchboard recording for one task by passing the task, queue,
 * context, session, permission launcher and four state holders to switchboardStart.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.session.AppSession

internal class SwitchboardStartAction(
    private val task: HopuTaskDTO,
    private val switchboardQueue: ReliableRecordingQueue,
    private val context: android.content.Context,
    private val switchboardMessages: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val switchboardPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val switchboardStartingTaskId: androidx.compose.runtime.MutableState<String?>,
    private val switchboardCompletingTaskId: androidx.compose.runtime.MutableState<String?>,
    private val switchboardAlertMessage: androidx.compose.runtime.MutableState<String?>,
    private val switchboardPendingPermissionTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val session: AppSession,
) : () -> Unit {
    override fun invoke() {
            // Several holders are renamed on the way in. The completing-task id that
            // CompleteVisitTaskAction sets arrives as pendingTaskIdState, and the alert message
            // arrives as switchboardNoticeState. The pending-permission holder, which stores a
            // whole task rather than an id, arrives as permissionTaskIdState, and the task itself
            // goes in as item.
            switchboardStart(
                queue = switchboardQueue,
                context = context,
                switchboardMessages = switchboardMessages,
                permissionLauncher = switchboardPermissionLauncher,
                startingTaskIdState = switchboardStartingTaskId,
                pendingTaskIdState = switchboardCompletingTaskId,
                switchboardNoticeState = switchboardAlertMessage,
                permissionTaskIdState = switchboardPendingPermissionTask,
                session = session,
                item = task,
            )
    }
}
