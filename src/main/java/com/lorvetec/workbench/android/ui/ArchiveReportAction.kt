/*
 * A no-argument click handler that sets archiveOnOpen, then loads the report's full detail in the
 * given coroutine scope and stores the result as the selected report.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("unused")
internal class ArchiveReportAction(
    private val scope: CoroutineScope,
    private val archiveOnOpen: MutableState<Boolean>,
    private val report: HopuOralAssessmentDTO,
    private val session: AppSession,
    private val assessmentActionMessage: MutableState<String?>,
    private val selected: MutableState<HopuOralAssessmentDTO?>,
) : Function0<Unit> {
    override fun invoke() {
        // The flag is set synchronously, before the coroutine starts, so it is already true when
        // selected changes.
        archiveOnOpen.value = true
        scope.launch {
            selected.value = assessmentsScreenLoadAssessmentDetail(session, assessmentActionMessage, report)
        }
    }
}
