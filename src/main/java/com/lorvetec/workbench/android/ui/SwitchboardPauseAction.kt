/*
 * Click callback that pauses the switchboard recording for one task by forwarding the queue,
 * message map, context, starting-task id holder and the task's id to switchboardPause.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue

internal class SwitchboardPauseAction(
    private val task: HopuTaskDTO,
    private val switchboardQueue: ReliableRecordingQueue,
    private val switchboardMessages: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val context: Context,
    private val switchboardStartingTaskId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            // Only task.id is passed, not the whole task, so the pause is keyed by that id.
            switchboardPause(
                queue = switchboardQueue,
                switchboardMessages = switchboardMessages,
                context = context,
                startingTaskIdState = switchboardStartingTaskId,
                taskId = task.id,
            )
    }
}
