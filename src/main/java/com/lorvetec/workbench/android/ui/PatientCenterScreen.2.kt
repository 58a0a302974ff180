package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches the next page of patients, appends it to the rows without duplicate ids,
// and updates the paging and error state.
private fun loadMorePatients(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    patientPageSize: Int,
    patientLoadError: MutableState<String?>,
    session: AppSession,
    hasOralAssessment: Boolean?,
    oralWechatAdded: Boolean?,
    rows: MutableState<List<HopuPatientDTO>>,
    debouncedKeyword: MutableState<String>,
    selectedStage: MutableState<String>,
    selectedSource: MutableState<String>,
    selectedIntent: MutableState<String>,
    selectedDealPossibility: MutableState<String>,
    selectedProjectValue: MutableState<String>,
    selectedCustomerLevel: MutableState<String>,
    selectedOwner: MutableState<String>,
    selectedSalesOwner: MutableState<String>,
    selectedDoctorOwner: MutableState<String>,
    formatter: DateTimeFormatter,
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customStart: MutableState<String>,
    customEnd: MutableState<String>,
) {
    if (isLoadingMorePatients(isLoadingMore) || !hasMorePatients(hasMore)) return
    // Set before launching, so a second call made before the coroutine starts is already turned
    // away by the guard above.
    setLoadingMorePatients(isLoadingMore, true)
    scope.launch {
        patientLoadError.value = null
        runCatching {
            // Offset is the current row count. Since distinctBy keeps first occurrences, rows
            // already shown win over repeated ids.
            session.api.patients(
                limit = patientPageSize,
                offset = patientRows(rows).size,
                mine = true,
                keyword = debouncedKeyword(debouncedKeyword).ifBlank { null },
                stage = selectedStage(selectedStage),
                leadSource = selectedSource(selectedSource),
                intentLevel = selectedIntent(selectedIntent),
                dealPossibilityFilter = selectedDealPossibility(selectedDealPossibility),
                projectStatusFilter = selectedProjectValue(selectedProjectValue),
                customerLevelFilter = selectedCustomerLevel(selectedCustomerLevel),
                ownerFilter = selectedOwner(selectedOwner),
                salesAssigneeFilter = selectedSalesOwner(selectedSalesOwner),
                doctorAssigneeFilter = selectedDoctorOwner(selectedDoctorOwner),
                hasOralAssessment = hasOralAssessment,
                oralWechatAdded = oralWechatAdded,
                createdStart = createdStartFilter(formatter, isTimeFilterActive, timeWindow, customStart),
                createdEnd = createdEndFilter(formatter, isTimeFilterActive, timeWindow, customEnd),
            )
        }.onFailure {
            // Rows and hasMore stay unchanged, so the next call retries the same offset.
            patientLoadError.value = "更多患者加载失败"
        }.onSuccess { page ->
            setPatientRows(rows, (patientRows(rows) + page).distinctBy { it.id })
            // Only a full page keeps paging on; e.g. 12 rows against a page size of 20 ends it,
            // while an exact final page costs one more request that returns empty.
            setHasMorePatients(hasMore, page.size == patientPageSize)
        }
        // Runs after both success and failure, so the guard never stays stuck.
        setLoadingMorePatients(isLoadingMore, false)
    }
}
