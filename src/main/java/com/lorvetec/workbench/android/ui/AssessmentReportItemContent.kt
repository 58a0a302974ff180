/*
 * Renders one row of the assessment report list from its index, combining a paging trigger with a
 * report card. Each call looks up the report in the captured items list, starts a LaunchedEffect
 * whose block is a LoadMoreReportsEffect built from the shared filter, paging and message states,
 * and wires the card's buttons to helpers that write back into those same MutableState holders.
 * Nothing is returned, and every outcome shows up as a state change the screen observes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AssessmentReportItemContent(
    private val items: List<HopuOralAssessmentDTO>,
    private val rows: MutableState<List<HopuOralAssessmentDTO>>,
    private val hasMoreReports: MutableState<Boolean>,
    private val isLoadingMoreReports: MutableState<Boolean>,
    private val session: AppSession,
    private val keyword: MutableState<String>,
    private val filterSiteId: MutableState<String>,
    private val filterGender: MutableState<String>,
    private val filterProgress: MutableState<String>,
    private val filterDentitionStage: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val reportTotalCount: MutableIntState,
    private val assessmentActionMessage: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val archiveOnOpen: MutableState<Boolean>,
    private val selected: MutableState<HopuOralAssessmentDTO?>,
    private val editingReport: MutableState<HopuOralAssessmentDTO?>,
    private val pendingDeleteReport: MutableState<HopuOralAssessmentDTO?>
){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes the captured items list, not rows.value, so an index outside items throws.
        val dto = items[index]
        // The effect restarts only when the row index, the loaded row count or hasMoreReports
        // changes. A fresh LoadMoreReportsEffect is built on every recomposition, but only the
        // instance present when a key changes runs.
        LaunchedEffect(
            index,
            rows.value.size,
            hasMoreReports.value,
            LoadMoreReportsEffect(
                index = index,
                rows = rows,
                hasMoreReports = hasMoreReports,
                isLoadingMoreReports = isLoadingMoreReports,
                session = session,
                keyword = keyword,
                filterSiteId = filterSiteId,
                filterGender = filterGender,
                filterProgress = filterProgress,
                filterDentitionStage = filterDentitionStage,
                dateFrom = dateFrom,
                dateTo = dateTo,
                reportTotalCount = reportTotalCount,
                assessmentActionMessage = assessmentActionMessage,
            )
        )
        // The primary and secondary actions pass identical arguments and differ only in the helper
        // they call. Delete only records the report in pendingDeleteReport and removes nothing
        // itself.
        AssessmentReportCard(
            report = dto,
            onPrimary = {
                handleReportPrimaryAction(
                    scope = coroutineScope,
                    showForm = archiveOnOpen,
                    report = dto,
                    session = session,
                    actionMessage = assessmentActionMessage,
                    selected = selected,
                )
            },
            onSecondary = {
                handleReportSecondaryAction(
                    scope = coroutineScope,
                    showForm = archiveOnOpen,
                    report = dto,
                    session = session,
                    actionMessage = assessmentActionMessage,
                    selected = selected,
                )
            },
            onEdit = {
                coroutineScope.launch {
                    // editingReport is written only after the suspend load returns, so it keeps
                    // its previous value while the detail is fetched.
                    editingReport.value = loadAssessmentDetail(
                        session = session,
                        actionMessage = assessmentActionMessage,
                        summary = dto,
                    )
                }
            },
            onDelete = {
                pendingDeleteReport.value = dto
            }
        )
    }
}
