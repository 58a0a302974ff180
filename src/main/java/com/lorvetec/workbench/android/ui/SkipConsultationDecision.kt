/*
 * Wraps everything needed to submit a "skip" consultation decision for one task into a no-argument
 * function object. It can then be handed to any place that expects a () -> Unit callback, and the
 * work is deferred until the callback is invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

class SkipConsultationDecision(
    private val task: HopuTaskDTO,
    private val scope: CoroutineScope,
    private val selectedConsultantId: MutableState<String>,
    private val consultantDecisionTask: MutableState<HopuTaskDTO?>,
    private val consultationDecisionSubmittingTaskId: MutableState<String?>,
    private val consultantDecisionWorking: MutableState<Boolean>,
    private val session: AppSession,
    private val selected: MutableState<HopuTaskDTO?>,
    private val selectedTab: MutableState<TaskTab>,
    private val refresh: MutableIntState,
    private val visitTaskActionError: MutableState<String?>,
) : () -> Unit {
    /**
     * Forwards each stored value unchanged to submitConsultationDecision and fixes the decision
     * string to "skip"; the object holds no state of its own beyond these references.
     */
    override fun invoke() {
        submitConsultationDecision(
            scope,
            selectedConsultantId,
            consultantDecisionTask,
            consultationDecisionSubmittingTaskId,
            consultantDecisionWorking,
            session,
            selected,
            selectedTab,
            refresh,
            visitTaskActionError,
            task,
            "skip",
        )
    }
}
