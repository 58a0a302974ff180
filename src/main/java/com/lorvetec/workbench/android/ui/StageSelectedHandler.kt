/*
 * Turns changeDentitionStage into a callback that takes one argument. The task, scope, session and
 * state holders are bound at construction, and only the chosen stage arrives with each call.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

internal class StageSelectedHandler(
    private val task: HopuTaskDTO,
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val state: androidx.compose.runtime.MutableState<HopuChairsideStateDTO?>,
    private val session: AppSession,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val stageConflictMessage: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    /**
     * The MutableState holders themselves are kept, not their contents, so changeDentitionStage
     * sees the current values at call time and writes into the same holders this handler was built
     * with.
     */
    override fun invoke(stage: String) {
        changeDentitionStage(
            task = task,
            scope = scope,
            busy = busy,
            state = state,
            session = session,
            errorMessage = errorMessage,
            stageConflictMessage = stageConflictMessage,
            stage = stage,
        )
    }
}
