/*
 * Zero-argument callback that captures one task together with the scope, session and UI state that
 * a consultation decision needs. When invoked, it forwards all of them to
 * submitConsultationDecision with the fixed decision "enter".
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class ConsultationDecisionSubmit(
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
    private val visitTaskActionError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The task goes in as dto and the selection state as selectedTask, and every other
        // argument keeps its own name, so the callback adds no logic or state of its own.
        submitConsultationDecision(
            scope = scope,
            selectedConsultantId = selectedConsultantId,
            consultantDecisionTask = consultantDecisionTask,
            consultationDecisionSubmittingTaskId = consultationDecisionSubmittingTaskId,
            consultantDecisionWorking = consultantDecisionWorking,
            session = session,
            selectedTask = selected,
            selectedTab = selectedTab,
            refresh = refresh,
            visitTaskActionError = visitTaskActionError,
            dto = task,
            decision = "enter"
        )
    }
}
