/*
 * Launches a reanalysis of the task's full-mouth record when invoked as a no-argument action. The
 * record id is read from shared state at each call, and the result or error lands in the shared
 * sync-job and error states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TaskScreenPanoramicSyncAction(
    private val scope: CoroutineScope,
    private val taskFullMouth: MutableState<HopuFullMouthRecordDTO?>,
    private val session: AppSession,
    private val panoramicSyncJob: MutableState<HopuPanoramicSyncJobDTO?>,
    private val visitTaskActionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no record or no id, the call does nothing and launches no coroutine.
        taskFullMouth.value?.id?.let { recordId ->
            scope.launch {
                analyzeFullMouthFromTaskScreen(
                    session = session,
                    recordId = recordId,
                    panoramicSyncJob = panoramicSyncJob,
                    visitTaskActionError = visitTaskActionError,
                )
            }
        }
    }
}
