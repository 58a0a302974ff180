/*
 * Click callback that stops a switchboard recording session through switchboardStop.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.audio.ParallelRecordingTaskSnapshot

internal class SwitchboardStopAction(
    private val snapshot: ParallelRecordingTaskSnapshot?,
    private val context: android.content.Context,
    private val switchboardStartingTaskId: androidx.compose.runtime.MutableState<String?>,
    private val switchboardMessages: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
) : () -> Unit {
    override fun invoke() {
            // Nothing happens without a snapshot session id. Unlike pause and resume, no task id
            // or queue is passed, so the stop is addressed by session id alone.
            snapshot?.sessionId?.let { sessionId ->
                switchboardStop(
                    context = context,
                    startingTaskIdState = switchboardStartingTaskId,
                    switchboardMessages = switchboardMessages,
                    sessionId = sessionId,
                )
            }
    }
}
