/*
 * Click callback that resumes a task's switchboard recording session through switchboardResume,
 * using the session id from a snapshot captured when the callback was built.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.ParallelRecordingTaskSnapshot
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue

internal class SwitchboardResumeAction(
    private val snapshot: ParallelRecordingTaskSnapshot?,
    private val task: HopuTaskDTO,
    private val switchboardMessages: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val switchboardStartingTaskId: androidx.compose.runtime.MutableState<String?>,
    private val switchboardQueue: ReliableRecordingQueue,
    private val context: android.content.Context,
) : () -> Unit {
    override fun invoke() {
            // When the snapshot is null or has no sessionId, invoking does nothing. Otherwise
            // switchboardResume gets that session id together with task.id, the queue, the context
            // and the shared starting-task id and message holders.
            snapshot?.sessionId?.let { sessionId ->
                switchboardResume(
                    switchboardMessages = switchboardMessages,
                    startingTaskIdState = switchboardStartingTaskId,
                    queue = switchboardQueue,
                    context = context,
                    sessionId = sessionId,
                    taskId = task.id,
                )
            }
    }
}
