/*
 * Saves edits to an existing oral assessment report as a suspend action. On success, the report
 * returned by the API closes the editor, becomes the selection and is upserted into the current
 * rows. The report list is then reloaded with the current keyword, filters and date range, and
 * finish receives true. On any failure from the update call, finish receives false and no other
 * state changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentWriteDTO
import com.lorvetec.workbench.android.session.AppSession

internal class AssessmentsScreenSaveReport(
    private val report: HopuOralAssessmentDTO,
    private val payload: HopuOralAssessmentWriteDTO,
    private val finish: (Boolean) -> Unit,
    private val editingReport: MutableState<HopuOralAssessmentDTO?>,
    private val selected: MutableState<HopuOralAssessmentDTO?>,
    private val rows: MutableState<List<HopuOralAssessmentDTO>>,
    private val loading: MutableState<Boolean>,
    private val keyword: MutableState<String>,
    private val filterSiteId: MutableState<String>,
    private val filterGender: MutableState<String>,
    private val filterProgress: MutableState<String>,
    private val filterDentitionStage: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val reportTotalCount: MutableIntState,
    private val hasMoreReports: MutableState<Boolean>,
    private val assessmentActionMessage: MutableState<String?>,
    private val session: AppSession
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching { session.api.updateOralAssessment(report.id, payload) }
            .onSuccess {
                editingReport.value = null
                selected.value = it
                // merged is stored in rows and its size also sets the reload size below.
                val merged = upsertOralAssessmentRow(rows.value, it)
                rows.value = merged
                // The last argument is the merged row count raised to at least 10, so 4 rows give
                // 10 and 23 rows give 23.
                refreshAssessmentReportRows(
                    loading,
                    session,
                    keyword,
                    filterSiteId,
                    filterGender,
                    filterProgress,
                    filterDentitionStage,
                    dateFrom,
                    dateTo,
                    rows,
                    reportTotalCount,
                    hasMoreReports,
                    assessmentActionMessage,
                    merged.size.coerceAtLeast(10),
                )
                // This runs only after every update above, and an exception thrown inside this
                // success block is not routed to onFailure.
                finish(true)
            }
            .onFailure { finish(false) }
    }
}
