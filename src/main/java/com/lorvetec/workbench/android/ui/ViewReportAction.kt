/*
 * A click handler that clears archiveOnOpen, then loads the report's full detail in the given
 * scope and stores the result as the selected report. It differs from ArchiveReportAction only in
 * the flag value it writes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("unused")
internal class ViewReportAction(
    private val scope: CoroutineScope,
    private val archiveOnOpen: MutableState<Boolean>,
    private val report: HopuOralAssessmentDTO,
    private val session: AppSession,
    private val assessmentActionMessage: MutableState<String?>,
    private val selected: MutableState<HopuOralAssessmentDTO?>,
) : Function0<Unit> {
    override fun invoke() {
        // The flag is cleared synchronously so that a true value left by an earlier archive click
        // does not carry over to this selection.
        archiveOnOpen.value = false
        scope.launch {
            selected.value = assessmentsScreenLoadAssessmentDetail(session, assessmentActionMessage, report)
        }
    }
}
