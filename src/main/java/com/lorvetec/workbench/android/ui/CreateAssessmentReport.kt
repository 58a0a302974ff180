/*
 * Creates an oral assessment report through the session API and keeps the caller's Compose state
 * in step. On success it clears uploaded photos, hides the create form, merges the returned row,
 * reloads the list with the current filters and calls finish(true). On failure it calls
 * finish(false).
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentPhotoDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentWriteDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun createAssessmentReport(
    session: AppSession,
    payload: HopuOralAssessmentWriteDTO,
    finish: (created: Boolean) -> Unit,
    uploadedPhotos: MutableState<List<HopuOralAssessmentPhotoDTO>>,
    showCreateReport: MutableState<Boolean>,
    rows: MutableState<List<HopuOralAssessmentDTO>>,
    loading: MutableState<Boolean>,
    keyword: MutableState<String>,
    filterSiteId: MutableState<String>,
    filterGender: MutableState<String>,
    filterProgress: MutableState<String>,
    filterDentitionStage: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    reportTotalCount: MutableIntState,
    hasMoreReports: MutableState<Boolean>,
    assessmentActionMessage: MutableState<String?>,
) {
    // runCatching sends any exception thrown by the create call to the failure branch instead of
    // letting it propagate.
    runCatching { session.api.createOralAssessment(payload) }
        .onSuccess { dto ->
            uploadedPhotos.value = emptyList()
            showCreateReport.value = false
            rows.value = upsertOralAssessmentRow(rows.value, dto)
            // finish(true) runs only after this reload call returns. Its last argument is the
            // current row count raised to at least 10, so 3 rows pass 10 and 25 rows pass 25.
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
                rows.value.size.coerceAtLeast(10),
            )
            finish(true)
        }
        .onFailure {
            // Cancellation is rethrown so the coroutine still stops rather than being reported as
            // a failed create.
            if (it is CancellationException) throw it
            finish(false)
        }
}
