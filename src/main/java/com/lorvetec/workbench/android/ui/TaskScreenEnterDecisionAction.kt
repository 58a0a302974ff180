/*
 * Packages an "enter" consultation decision for one task as a no-argument function object that can
 * serve as a click handler. Invoking it hands the captured task, coroutine scope, session and
 * screen state holders to submitConsultationDecision, and it keeps no state of its own.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * The task and decision are fixed at construction, but every other argument is a shared holder, so
 * one instance stays valid while the screen state changes.
 */
private class TaskScreenEnterDecisionAction(
    private val task: HopuTaskDTO,
    private val scope: CoroutineScope,
    private val selectedConsultantIdState: MutableState<String>,
    private val consultantDecisionTaskState: MutableState<HopuTaskDTO?>,
    private val consultationDecisionSubmittingTaskIdState: MutableState<String?>,
    private val consultantDecisionWorkingState: MutableState<Boolean>,
    private val session: AppSession,
    private val selectedState: MutableState<HopuTaskDTO?>,
    private val selectedTabState: MutableState<TaskTab>,
    private val refreshState: MutableIntState,
    private val visitTaskActionErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // State holders are passed rather than their values, so the call works with the screen
        // state that is current when the action fires.
        submitConsultationDecision(
            scope,
            selectedConsultantIdState,
            consultantDecisionTaskState,
            consultationDecisionSubmittingTaskIdState,
            consultantDecisionWorkingState,
            session,
            selectedState,
            selectedTabState,
            refreshState,
            visitTaskActionErrorState,
            task,
            "enter",
        )
    }
}
