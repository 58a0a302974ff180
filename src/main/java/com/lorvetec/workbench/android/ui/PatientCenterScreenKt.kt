/*
 * Implements the patient center: a searchable, filterable patient list, a stats-backed quick
 * filter and an advanced filter dialog, plus dialogs for a patient's detail, quick notes, timeline
 * recordings, assessment reports and patient creation. PatientsScreen keeps all of this state in
 * remembered MutableStates and passes the state objects themselves to rows, dialogs and suspend
 * helpers, which then write results back into them. One LaunchedEffect, keyed on the refresh
 * counter and every filter, reloads staff, the first page and the stats whenever any of them
 * changes. openPatient resets the detail state before loading the full record, and it drops late
 * responses by comparing loadingPatientDetailId. Quick note loads use a generation counter for the
 * same purpose. The helpers at the end turn the time window into query strings and run the
 * detail's refresh, recording and transcript actions.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.finishQuickNoteVoiceStream
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientStatsDTO
import com.lorvetec.workbench.android.api.HopuProfileFieldHistoryDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable of the screen. filterRequest and createRequest are counters set from outside: a
 * value above zero opens the filter dialog or starts creating a patient, and the matching consumed
 * callback reports that the request has been handled. onPhoneRecordingCompleted is passed to the
 * detail dialog unchanged.
 */
@Composable
fun PatientsScreen(
    session: AppSession,
    filterRequest: Int = 0,
    onFilterRequestConsumed: () -> Unit,
    createRequest: Int = 0,
    onCreateRequestConsumed: () -> Unit,
    onPhoneRecordingCompleted: (String) -> Unit = {},
) {
    // Every network action started from a dialog callback runs in this scope, which belongs to the
    // composition, so leaving the screen cancels any work still running.
    val coroutineScope = rememberCoroutineScope()

    // Holds the loaded patient rows. The state object itself goes to every list row, so row
    // content can extend or replace the list.
    val rows = remember { mutableStateOf<List<HopuPatientDTO>>(emptyList()) }
    val staff = remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    val stats = remember { mutableStateOf<HopuPatientStatsDTO?>(null) }
    // A non-null value shows PatientDetailDialog. It first holds the list row, and the full record
    // from openPatient or a refresh replaces it.
    val selected = remember { mutableStateOf<HopuPatientDTO?>(null) }
    // Holds the id of the patient whose full record is still loading, or null. openPatient uses it
    // as a token to tell whether a response still belongs to the open patient.
    val loadingPatientDetailId = remember { mutableStateOf<String?>(null) }
    val patientDetailLoadError = remember { mutableStateOf<String?>(null) }
    val fieldHistory = remember { mutableStateOf<HopuProfileFieldHistoryDTO?>(null) }
    val quickNoteDetail = remember { mutableStateOf<HopuQuickNoteDTO?>(null) }
    val quickNoteImpacts = remember { mutableStateOf<HopuQuickNoteProfileImpactsDTO?>(null) }
    // Counter that tags quick note detail requests. Opening or closing a note increments it, so a
    // response carrying an older number can be recognised as stale.
    val quickNoteRequestGeneration = remember { mutableIntStateOf(0) }
    val timelineRecordingDetail = remember { mutableStateOf<HopuRecordingDTO?>(null) }
    val timelineRecordingImpacts = remember { mutableStateOf<HopuRecordingProfileImpactsDTO?>(null) }
    val timelineRecordingTranscript = remember { mutableStateOf<List<HopuTranscriptSegmentDTO>>(emptyList()) }
    // Null means the recordings have not loaded yet, or could not be loaded when the patient was
    // opened. An empty list means the request succeeded and found no recordings.
    val patientRecordings = remember { mutableStateOf<List<HopuRecordingDTO>?>(null) }
    val patientAssessmentDetail = remember { mutableStateOf<HopuOralAssessmentDTO?>(null) }
    val patientFullMouthDetail = remember { mutableStateOf<HopuFullMouthRecordDTO?>(null) }
    val patientAssessmentMessage = remember { mutableStateOf<String?>(null) }

    // keyword follows every keystroke of the search field. debouncedKeyword takes the trimmed text
    // only after 300 ms with no typing, and only debouncedKeyword keys the list query.
    val keyword = remember { mutableStateOf("") }
    val debouncedKeyword = remember { mutableStateOf("") }

    // Each advanced filter is null when it is off and holds the chosen value when it is on. The
    // dialog callbacks toggle these values, and each value is a key of the load effect.
    val selectedStage = remember { mutableStateOf<String?>(null) }
    val selectedSource = remember { mutableStateOf<String?>(null) }
    val selectedIntent = remember { mutableStateOf<String?>(null) }
    val selectedDealPossibility = remember { mutableStateOf<String?>(null) }
    val selectedProjectValue = remember { mutableStateOf<String?>(null) }
    val selectedCustomerLevel = remember { mutableStateOf<String?>(null) }
    val selectedOwner = remember { mutableStateOf<String?>(null) }
    val selectedSalesOwner = remember { mutableStateOf<String?>(null) }
    val selectedDoctorOwner = remember { mutableStateOf<String?>(null) }
    val selectedAssessmentFilter = remember { mutableStateOf<String?>(null) }
    val selectedWechatFilter = remember { mutableStateOf<String?>(null) }
    // The window is "week", "month" or "custom". It narrows the list only while isTimeFilterActive
    // is true, so picking a window and switching the filter on are two separate pieces of state.
    val timeWindow = remember { mutableStateOf("week") }
    val isTimeFilterActive = remember { mutableStateOf(false) }
    // The custom range defaults to the last seven days, stored as ISO yyyy-MM-dd strings through
    // LocalDate.toString. It is used only when the window is "custom".
    val customStart = remember { mutableStateOf(LocalDate.now().minusDays(7).toString()) }
    val customEnd = remember { mutableStateOf(LocalDate.now().toString()) }

    // Set when the most recent page came back full, which means another page may exist. While it
    // is true, a loading spinner row is shown at the end of the list.
    val hasMorePatients = remember { mutableStateOf(false) }
    val isLoadingMorePatients = remember { mutableStateOf(false) }
    // Starts as true, so the empty list shows its loading state before the first query finishes,
    // rather than an empty result.
    val loading = remember { mutableStateOf(true) }
    val patientLoadError = remember { mutableStateOf<String?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    val showPatientFilterDialog = remember { mutableStateOf(false) }
    // Incrementing this counter re-runs the load effect with unchanged filters. Pull to refresh,
    // patient updates and creation use it for that.
    val refresh = remember { mutableIntStateOf(0) }

    // Keying on the request value means each new counter value opens the dialog exactly once. A
    // value of zero does nothing, and the consumed callback lets the caller reset its request.
    LaunchedEffect(filterRequest) {
        if (filterRequest > 0) {
            showPatientFilterDialog.value = true
            onFilterRequestConsumed()
        }
    }

    // Loads the tenant's patient source options for the current createRequest. Its status and
    // refreshKey tell the effect below when those options are ready.
    val createSourceState = rememberTenantPatientSourceOptionsState(session, createRequest)

    LaunchedEffect(createRequest, createSourceState.status, createSourceState.refreshKey) {
        // Acts only on a status whose refreshKey matches this createRequest, so a status left over
        // from an earlier request is ignored. Any status other than Ready or Failed leaves the
        // request pending, and the effect runs again when the status changes.
        if (createRequest > 0 && createSourceState.refreshKey == createRequest) {
            when (createSourceState.status) {
                PatientSourceLoadStatus.Ready -> {
                    onCreateRequestConsumed()
                    patientLoadError.value = null
                    showCreate.value = true
                }
                PatientSourceLoadStatus.Failed -> {
                    onCreateRequestConsumed()
                    showCreate.value = false
                    // A failed source load is shown through the list error line instead of opening
                    // a create dialog that would have no source options.
                    patientLoadError.value = "渠道来源加载失败，请重试"
                }
                else -> Unit
            }
        }
    }

    val sourceOptions = createSourceState.options
    // Recomputed only when the source options object changes, not on every recomposition.
    val sourceFilterOptions = remember(sourceOptions) { patientFilterSourceOptions(sourceOptions) }

    // Owner choices for editing: staff whose role contains "咨询" or "管理", together with any owner
    // value already present on the loaded rows. Every owner value in use can then be picked even
    // if that staff member is not matched by role.
    val ownerOptions = remember(staff.value, rows.value) {
        patientOwnerOptions(
            staff.value.filter { it.role.contains("咨询") || it.role.contains("管理") },
            rows.value.mapNotNull { it.owner },
        )
    }
    // The sales owner list also accepts roles containing "前台". Roles containing "管理" appear in all
    // three editing lists.
    val salesOwnerOptions = remember(staff.value, rows.value) {
        patientOwnerOptions(
            staff.value.filter {
                it.role.contains("销售") || it.role.contains("前台") || it.role.contains("管理")
            },
            rows.value.mapNotNull { it.salesOwner },
        )
    }
    val doctorOwnerOptions = remember(staff.value, rows.value) {
        patientOwnerOptions(
            staff.value.filter { it.role.contains("医生") || it.role.contains("管理") },
            rows.value.mapNotNull { it.doctorOwner },
        )
    }
    // The filter dialog's owner lists are built by patientFilterOwnerOptions from all staff plus a
    // set of role keywords. They still add the owner values found on the rows, like the editing
    // lists.
    val filterOwnerOptions = remember(staff.value, rows.value) {
        patientFilterOwnerOptions(staff.value, rows.value.mapNotNull { it.owner }, setOf("咨询", "管理"))
    }
    val filterSalesOwnerOptions = remember(staff.value, rows.value) {
        patientFilterOwnerOptions(staff.value, rows.value.mapNotNull { it.salesOwner }, setOf("销售", "管理"))
    }
    val filterDoctorOwnerOptions = remember(staff.value, rows.value) {
        patientFilterOwnerOptions(staff.value, rows.value.mapNotNull { it.doctorOwner }, setOf("医生", "管理"))
    }

    // The owner key falls back to the user's name, and then to an empty string when there is no
    // user. patientCreateOwnerDefaults derives the default owners from that key and the user's
    // role.
    val ownerKey = session.user?.ownerKey ?: session.user?.name ?: ""
    val createOwnerDefaults = patientCreateOwnerDefaults(session.user?.role, ownerKey)
    val owner = createOwnerDefaults.owner
    val salesOwner = createOwnerDefaults.salesOwner
    // These three defaults prefill both the create dialog and a timeline recording's
    // create-patient form.
    val doctorOwner = createOwnerDefaults.doctorOwner

    // Converts the assessment filter label into a three-state flag: "有评估报告" becomes true, "无评估报告"
    // becomes false, and no selection becomes null, which leaves the filter off. The WeChat filter
    // below works the same way.
    val hasOralAssessment = when (selectedAssessmentFilter.value) {
        "有评估报告" -> true
        "无评估报告" -> false
        else -> null
    }
    val oralWechatAdded = when (selectedWechatFilter.value) {
        "已添加企微" -> true
        "未添加企微" -> false
        else -> null
    }

    // Produces the "yyyy-MM-dd HH:mm:ss" strings for the created range. Custom dates are built in
    // the same shape by adding 00:00:00 or 23:59:59.
    val patientListDateTimeFormatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") }
    // A page of exactly this size is treated as a sign that more rows may follow.
    val patientPageSize = 10

    // Debounce the search input before it reaches the list query.
    LaunchedEffect(keyword.value) {
        // A new keystroke restarts this effect and cancels the pending delay, so only the value
        // left after 300 ms of quiet is written. For example, typing "ab " writes "ab" once.
        delay(300)
        debouncedKeyword.value = keyword.value.trim()
    }

    // Any change to these keys cancels the load that is running and starts a new one. Staff, the
    // first patient page and the stats are then fetched one after another, in that order.
    LaunchedEffect(
        refresh.intValue,
        debouncedKeyword.value,
        selectedStage.value,
        selectedSource.value,
        selectedIntent.value,
        selectedDealPossibility.value,
        selectedProjectValue.value,
        selectedCustomerLevel.value,
        selectedOwner.value,
        selectedSalesOwner.value,
        selectedDoctorOwner.value,
        selectedAssessmentFilter.value,
        selectedWechatFilter.value,
        timeWindow.value,
        isTimeFilterActive.value,
        customStart.value,
        customEnd.value,
    ) {
        // The error is cleared before the request, so a message from an earlier failure does not
        // stay on screen over new results.
        loading.value = true
        patientLoadError.value = null
        // A blank keyword becomes null, so the query gets no keyword at all instead of an empty
        // one.
        val keywordFilter = debouncedKeyword.value.ifBlank { null }
        val createdStart = createdStartFilter(patientListDateTimeFormatter, isTimeFilterActive, timeWindow, customStart)
        val createdEnd = createdEndFilter(patientListDateTimeFormatter, isTimeFilterActive, timeWindow, customEnd)
        // Keep the previous staff list when the staff request fails.
        staff.value = runCatching { session.api.staff() }.getOrElse { staff.value }
        // Requests the first page, patientPageSize rows, with every active filter including the
        // stage and the created range.
        runCatching {
            session.api.patients(
                patientPageSize,
                0,
                true,
                keywordFilter,
                selectedStage.value,
                selectedSource.value,
                selectedIntent.value,
                selectedDealPossibility.value,
                selectedProjectValue.value,
                selectedCustomerLevel.value,
                selectedOwner.value,
                selectedSalesOwner.value,
                selectedDoctorOwner.value,
                hasOralAssessment,
                oralWechatAdded,
                createdStart,
                createdEnd,
            )
        }.onSuccess { list ->
            rows.value = list
            // For example, 10 rows returned with a page size of 10 sets the flag, even when
            // exactly 10 patients match. The next page request then simply finds nothing.
            hasMorePatients.value = list.size == patientPageSize
        }.onFailure {
            // A cancelled run belongs to an older query and must not touch the current state.
            if (it is CancellationException) throw it
            // A failed query shows an empty list with an error message instead of keeping rows
            // from the previous filter.
            rows.value = emptyList()
            hasMorePatients.value = false
            patientLoadError.value = "患者数据加载失败"
        }
        runCatching {
            // A failed stats request is ignored, and the previous stats stay. The date range is
            // explicit only in custom mode, otherwise the window name alone is sent, and the stage
            // slot is null here, unlike in the list query.
            session.api.patientStats(
                timeWindow.value,
                statsStartFilter(isTimeFilterActive, timeWindow, customStart),
                statsEndFilter(isTimeFilterActive, timeWindow, customEnd),
                keywordFilter,
                null,
                selectedSource.value,
                selectedIntent.value,
                selectedDealPossibility.value,
                selectedProjectValue.value,
                selectedCustomerLevel.value,
                selectedOwner.value,
                selectedSalesOwner.value,
                selectedDoctorOwner.value,
                hasOralAssessment,
                oralWechatAdded,
            )
        }.onSuccess { stats.value = it }
        // Cleared only after the stats request. A run that is cancelled never gets here, but the
        // run that replaces it sets the flag again.
        loading.value = false
    }

    ScreenList(
        "患者中心",
        loading.value,
        { refresh.intValue = refresh.intValue + 1 },
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                patientLoadError.value?.let { message ->
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Counts the eleven advanced filters that are set, to show on the filter button.
                // The search keyword and the time filter are not counted.
                val activeFilterCount = listOf(
                    selectedStage.value,
                    selectedSource.value,
                    selectedIntent.value,
                    selectedDealPossibility.value,
                    selectedProjectValue.value,
                    selectedCustomerLevel.value,
                    selectedOwner.value,
                    selectedSalesOwner.value,
                    selectedDoctorOwner.value,
                    selectedAssessmentFilter.value,
                    selectedWechatFilter.value,
                ).count { it != null }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The search field takes the width left over beside the filter button.
                    Box(modifier = Modifier.weight(1f)) {
                        HopuSearchField(
                            keyword.value,
                            { keyword.value = it },
                            "搜索姓名 / 手机号 / 病历号",
                            Modifier.testTag("patientList.search.field"),
                            "patientList.search.clear.button",
                        )
                    }
                    PatientFilterButton(activeFilterCount, { showPatientFilterDialog.value = true })
                }
                PatientQuickFilter(
                    stats.value,
                    selectedStage.value,
                    timeWindow.value,
                    isTimeFilterActive.value,
                    customStart.value,
                    customEnd.value,
                    { selectedStage.value = it },
                    { isTimeFilterActive.value = it },
                    {
                        timeWindow.value = it
                        isTimeFilterActive.value = true
                    },
                    { customStart.value = it },
                    { customEnd.value = it },
                    { selectedStage.value = null },
                )
            }
        },
        topContentPadding = EmployeeAlignedScreenListTopPadding,
    ) {
        // The single status row appears whenever there are no rows. PatientListEmptyItem chooses
        // between the loading look and the empty look.
        if (rows.value.isEmpty()) {
            item { PatientListEmptyItem(loading.value) }
        }
        val list = rows.value
        // Rows are keyed by patient id, so each row keeps its state while the list changes. Ids
        // must be unique, because Compose rejects duplicate keys in a lazy list.
        itemsIndexed(list, key = { _, patient -> patient.id }) { index, patient ->
            PatientListRow(
                index,
                patient,
                rows,
                hasMorePatients,
                isLoadingMorePatients,
                coroutineScope,
                patientPageSize,
                patientLoadError,
                session,
                hasOralAssessment,
                oralWechatAdded,
                debouncedKeyword,
                selectedStage,
                selectedSource,
                selectedIntent,
                selectedDealPossibility,
                selectedProjectValue,
                selectedCustomerLevel,
                selectedOwner,
                selectedSalesOwner,
                selectedDoctorOwner,
                patientListDateTimeFormatter,
                isTimeFilterActive,
                timeWindow,
                customStart,
                customEnd,
                selected,
                loadingPatientDetailId,
                fieldHistory,
                quickNoteDetail,
                quickNoteImpacts,
                timelineRecordingDetail,
                timelineRecordingImpacts,
                timelineRecordingTranscript,
                patientRecordings,
                patientAssessmentDetail,
                patientFullMouthDetail,
                patientAssessmentMessage,
                patientDetailLoadError,
            )
        }
        // The spinner row sits after the last patient while more pages may exist.
        if (hasMorePatients.value) {
            item { PatientListLoadingMoreItem() }
        }
    }

    // Result count shown in the filter dialog: stage count when a stage is chosen, otherwise the total.
    val filterResultCount = if (selectedStage.value != null) {
        // With the time filter on, stage counts come from the window map, otherwise from the
        // all-time map. A missing map counts as empty.
        val stageCounts = if (isTimeFilterActive.value) {
            stats.value?.windowStageCounts ?: emptyMap()
        } else {
            stats.value?.stageCounts ?: emptyMap()
        }
        // An unknown stage value, or a stage that is missing from the map, gives 0. Example: with
        // a stage selected and the time filter on, the count is that stage's entry in
        // windowStageCounts.
        patientStageOptions.firstOrNull { it.apiValue == selectedStage.value }?.countIn(stageCounts) ?: 0
    } else if (isTimeFilterActive.value) {
        stats.value?.windowCount ?: 0
    } else {
        stats.value?.totalCount ?: 0
    }

    // Unselected filters are passed as empty strings. Each toggle callback clears a filter when
    // the value tapped is the current one, and otherwise selects that value.
    if (showPatientFilterDialog.value) {
        PatientAdvancedFilterDialog(
            selectedStage.value.orEmpty(),
            selectedSource.value.orEmpty(),
            selectedIntent.value.orEmpty(),
            selectedDealPossibility.value.orEmpty(),
            selectedProjectValue.value.orEmpty(),
            selectedCustomerLevel.value.orEmpty(),
            selectedOwner.value.orEmpty(),
            selectedSalesOwner.value.orEmpty(),
            selectedDoctorOwner.value.orEmpty(),
            selectedAssessmentFilter.value.orEmpty(),
            selectedWechatFilter.value.orEmpty(),
            sourceFilterOptions,
            filterOwnerOptions,
            filterSalesOwnerOptions,
            filterDoctorOwnerOptions,
            filterResultCount,
            { selectedStage.value = if (selectedStage.value == it) null else it },
            { selectedSource.value = if (selectedSource.value == it) null else it },
            { selectedIntent.value = if (selectedIntent.value == it) null else it },
            { selectedDealPossibility.value = if (selectedDealPossibility.value == it) null else it },
            { selectedProjectValue.value = if (selectedProjectValue.value == it) null else it },
            { selectedCustomerLevel.value = if (selectedCustomerLevel.value == it) null else it },
            { selectedOwner.value = if (selectedOwner.value == it) null else it },
            { selectedSalesOwner.value = if (selectedSalesOwner.value == it) null else it },
            { selectedDoctorOwner.value = if (selectedDoctorOwner.value == it) null else it },
            { selectedAssessmentFilter.value = if (selectedAssessmentFilter.value == it) null else it },
            { selectedWechatFilter.value = if (selectedWechatFilter.value == it) null else it },
            {
                // Reset turns every advanced filter off, switches off the time filter, sets the
                // window back to "week" and clears the search. The custom dates are kept, and the
                // cleared keyword reaches the query after the 300 ms debounce.
                selectedStage.value = null
                selectedSource.value = null
                selectedIntent.value = null
                selectedDealPossibility.value = null
                selectedProjectValue.value = null
                selectedCustomerLevel.value = null
                selectedOwner.value = null
                selectedSalesOwner.value = null
                selectedDoctorOwner.value = null
                selectedAssessmentFilter.value = null
                selectedWechatFilter.value = null
                isTimeFilterActive.value = false
                timeWindow.value = "week"
                keyword.value = ""
            },
            { showPatientFilterDialog.value = false },
        )
    }

    // The detail dialog is shown for as long as a patient is selected. Every callback launches a
    // suspend helper that writes its results into the screen's shared state.
    selected.value?.let { patient ->
        PatientDetailDialog(
            session,
            patient,
            session.user?.id ?: "",
            fieldHistory.value,
            quickNoteDetail.value,
            quickNoteImpacts.value,
            patientRecordings.value,
            patientEditSourceOptions(sourceOptions, patient.source),
            ownerOptions,
            salesOwnerOptions,
            doctorOwnerOptions,
            {
                // Closing the dialog clears everything that belongs to the detail, including the
                // loading token. Without this, a response still in flight would be applied to a
                // dialog that is already closed.
                loadingPatientDetailId.value = null
                patientDetailLoadError.value = null
                selected.value = null
                fieldHistory.value = null
                quickNoteDetail.value = null
                quickNoteImpacts.value = null
                timelineRecordingDetail.value = null
                timelineRecordingImpacts.value = null
                timelineRecordingTranscript.value = emptyList()
                patientRecordings.value = null
                patientAssessmentDetail.value = null
                patientFullMouthDetail.value = null
                patientAssessmentMessage.value = null
            },
            { id, done ->
                coroutineScope.launch { reloadPatientDetail(session, id, done, selected, patientRecordings) }
            },
            { payload, finish ->
                coroutineScope.launch {
                    // After a successful update the helper can write the new record into selected
                    // and bump refresh, so the list reloads too.
                    patientsScreenUpdatePatient(session, patient, payload, finish, selected, refresh)
                }
            },
            { content, inputType, finish ->
                coroutineScope.launch {
                    savePatientQuickNote(session, patient, content, inputType, quickNoteDetail, quickNoteImpacts, selected, finish)
                }
            },
            { content, file, finish ->
                coroutineScope.launch {
                    // saveQuickNote sends a file along with the text, while savePatientQuickNote
                    // above sends an input type instead.
                    saveQuickNote(session, patient, content, file, quickNoteDetail, quickNoteImpacts, selected, finish)
                }
            },
            { session.api.startQuickNoteVoiceStream() },
            { streamId, index, chunk -> session.api.appendQuickNoteVoiceStreamChunk(streamId, index, chunk) },
            { streamId -> session.api.finishQuickNoteVoiceStream(streamId) },
            { streamId -> session.api.cancelQuickNoteVoiceStream(streamId) },
            { streamId -> session.api.quickNoteVoiceStreamResult(streamId) },
            { fieldKey, done ->
                coroutineScope.launch { loadPatientFieldHistory(session, patient, fieldKey, done, fieldHistory) }
            },
            { payload, finish ->
                coroutineScope.launch { updatePatientOwner(session, patient, payload, finish, selected, refresh) }
            },
            { noteId, done ->
                // A new generation lets stale quick note responses be ignored.
                val generation = quickNoteRequestGeneration.intValue + 1
                quickNoteRequestGeneration.intValue = generation
                // The generation is captured before the launch, so the load carries the number
                // that was current when the note was opened.
                coroutineScope.launch {
                    loadQuickNote(
                        session,
                        noteId,
                        generation,
                        done,
                        quickNoteRequestGeneration,
                        quickNoteDetail,
                        quickNoteImpacts,
                    )
                }
            },
            { recordingId, done ->
                coroutineScope.launch {
                    loadRecordingTimeline(
                        session,
                        recordingId,
                        done,
                        timelineRecordingDetail,
                        timelineRecordingImpacts,
                        timelineRecordingTranscript,
                    )
                }
            },
            { done ->
                coroutineScope.launch { loadPatientRecordings(session, patient, done, patientRecordings) }
            },
            onPhoneRecordingCompleted,
            { done ->
                coroutineScope.launch {
                    loadPatientAssessment(session, patient, selected, patientAssessmentDetail, done)
                }
            },
            {
                coroutineScope.launch {
                    loadPatientFullMouth(session, patient, patientAssessmentMessage, patientFullMouthDetail)
                }
            },
            {
                // Closing the note detail also increments the generation. A load still running for
                // that note then counts as stale and cannot bring the note back.
                quickNoteRequestGeneration.intValue = quickNoteRequestGeneration.intValue + 1
                quickNoteDetail.value = null
                quickNoteImpacts.value = null
            },
            { noteId ->
                val generation = quickNoteRequestGeneration.intValue
                coroutineScope.launch {
                    // The refresher is built from all the state it needs and then invoked with the
                    // launched coroutine's scope as its argument.
                    QuickNoteDetailRefresher(
                        generation,
                        session,
                        noteId,
                        quickNoteRequestGeneration,
                        quickNoteDetail,
                        quickNoteImpacts,
                        patient,
                        selected,
                        refresh,
                    )(this)
                }
            },
            { noteId, finish ->
                coroutineScope.launch {
                    patientsScreenDeleteQuickNote(
                        session,
                        noteId,
                        quickNoteDetail,
                        quickNoteImpacts,
                        patient,
                        selected,
                        finish,
                    )
                }
            },
            loadingPatientDetailId.value == patient.id,
            patientDetailLoadError.value,
            {
                // Retrying after a failed detail load runs the same steps as opening the patient,
                // including the full reset of detail state.
                openPatient(
                    coroutineScope,
                    selected,
                    loadingPatientDetailId,
                    fieldHistory,
                    quickNoteDetail,
                    quickNoteImpacts,
                    timelineRecordingDetail,
                    timelineRecordingImpacts,
                    timelineRecordingTranscript,
                    patientRecordings,
                    patientAssessmentDetail,
                    patientFullMouthDetail,
                    patientAssessmentMessage,
                    patientLoadError,
                    patientDetailLoadError,
                    session,
                    patient,
                )
            },
        )
    }

    // The report host is always composed and decides for itself whether to show anything, based on
    // patientAssessmentDetail. Its generate, authorize and delete callbacks are given the selected
    // and refresh states.
    PatientAssessmentReportHost(
        session,
        patientAssessmentDetail,
        { error -> patientAssessmentMessage.value = error },
        { report, done ->
            generateOralAssessmentAndRefresh(session, report, patientAssessmentDetail, selected, refresh, done)
        },
        { report, phone, wechat, done ->
            authorizeOralAssessmentAndRefresh(
                session,
                report,
                phone,
                wechat,
                patientAssessmentDetail,
                selected,
                refresh,
                done,
            )
        },
        { report, done ->
            deleteOralAssessmentAndRefresh(session, report, patientAssessmentDetail, selected, refresh, done)
        },
        { refreshPatient(selected, session, refresh) },
    )

    // The full-mouth summary is shown while a record is loaded. Dismissing it sets the record back
    // to null.
    patientFullMouthDetail.value?.let { record ->
        PatientFullMouthSummaryDialog(
            record,
            { patientFullMouthDetail.value = null },
            { id -> session.api.chairsideCapture(id) },
        )
    }

    // A timeline recording detail is shown while a recording is loaded, with the same source and
    // owner choices the patient editor uses.
    timelineRecordingDetail.value?.let { recording ->
        RecordingDetailDialog(
            session,
            recording,
            timelineRecordingImpacts.value,
            timelineRecordingTranscript.value,
            sourceOptions,
            ownerOptions,
            salesOwnerOptions,
            doctorOwnerOptions,
            RecordingCreatePatientDefaults(owner, salesOwner, doctorOwner),
            false,
            null,
            null,
            null,
            {
                // Closing it clears the recording, its impacts and its transcript together, so the
                // next recording opened starts empty.
                timelineRecordingDetail.value = null
                timelineRecordingImpacts.value = null
                timelineRecordingTranscript.value = emptyList()
            },
            { patientId, scene, done ->
                coroutineScope.launch {
                    rebindRecordingAndRefresh(
                        session,
                        recording,
                        patientId,
                        scene,
                        done,
                        timelineRecordingDetail,
                        selected,
                        refresh,
                    )
                }
            },
            { payload, scene, done ->
                coroutineScope.launch {
                    createPatientAndRebindRecording(
                        session,
                        payload,
                        recording,
                        scene,
                        done,
                        timelineRecordingDetail,
                        selected,
                        refresh,
                    )
                }
            },
            { done ->
                coroutineScope.launch {
                    // The patient is refreshed after the impacts are applied, so the open detail
                    // and the list show the profile changes.
                    applyRecordingImpacts(session, recording, done, timelineRecordingImpacts) {
                        refreshPatient(selected, session, refresh)
                    }
                }
            },
            { done ->
                coroutineScope.launch {
                    appendRecordingTranscript(done, recording, session, timelineRecordingTranscript)
                }
            },
            { speakerCount, done ->
                coroutineScope.launch {
                    retranscribeTimelineRecording(session, recording, speakerCount, done, timelineRecordingTranscript)
                }
            },
            { target, finish ->
                coroutineScope.launch {
                    bindRecordingPatient(
                        session,
                        target,
                        finish,
                        selected,
                        timelineRecordingDetail,
                        timelineRecordingImpacts,
                        timelineRecordingTranscript,
                    )
                }
            },
        )
    }

    // Shows the assessment and full-mouth messages as a notice, titled "口腔资料". Dismissing it sets
    // the message back to null.
    patientAssessmentMessage.value?.let { message ->
        IosOperationNoticeDialog(
            message,
            { patientAssessmentMessage.value = null },
            "口腔资料",
            null,
            "patientCenter.assessment.notice.button",
        )
    }

    // The create dialog opens only through the createRequest effect above, once the source options
    // are Ready.
    if (showCreate.value) {
        PatientCreateDialog(
            sourceOptions,
            owner,
            salesOwner,
            doctorOwner,
            { showCreate.value = false },
            { payload ->
                coroutineScope.launch {
                    // The helper gets patientLoadError and showCreate, so it can report a failure
                    // through the list error line and close the dialog.
                    createPatientAndRefresh(session, payload, patientLoadError, showCreate, refresh)
                }
            },
        )
    }
}

/**
 * A selectable row of the time mode picker. When selected it draws a primary-tinted border and
 * icon tile and adds a trailing check icon, otherwise it uses the hairline border and a secondary
 * tile.
 */
@Composable
internal fun PatientTimeModeRow(
    icon: Int,
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A single shape object serves as both the surface outline and its border.
    val shape = RoundedCornerShape(14.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = hopuCard,
        border = BorderStroke(1.dp, if (selected) hopuPrimary.copy(alpha = 0.35f) else hopuHairline),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) hopuPrimary.copy(alpha = 0.12f) else hopuSecondary),
                contentAlignment = Alignment.Center,
            ) {
                // The icon takes the primary tint only when the row is selected, otherwise the
                // warm gray tint.
                HopuIcon(icon, null, tint = if (selected) hopuPrimary else hopuWarmGray, modifier = Modifier.size(PatientTimeWindowBoxIconSize))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Title and subtitle are each limited to one line, so every row keeps the same
                // height.
                Text(title, style = PatientTimeWindowTextStyle, fontWeight = FontWeight.SemiBold, color = hopuInk, maxLines = 1)
                Text(subtitle, style = PatientTimeWindowTextStyle, color = hopuWarmGray, maxLines = 1)
            }
            if (selected) HopuIcon(IosSymbols.CheckCircle, null, tint = hopuPrimary, modifier = Modifier.size(PatientTimeWindowIconSize))
        }
    }
}

// The time window as list filters: "month" is the last 30 days, "week" (or anything else) the last 7, "custom" the
// chosen dates; null while the time filter is off. The stats take an explicit range only in custom mode.
internal fun createdStartFilter(
    formatter: DateTimeFormatter,
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customStart: MutableState<String>,
): String? {
    // Turning the time filter off removes the lower bound, whatever window is stored. A blank
    // custom start also gives null, so the range then has no start. A custom start D becomes "D
    // 00:00:00".
    if (!isTimeFilterActive.value) return null
    return when (timeWindow.value) {
        "month" -> LocalDateTime.now().minusDays(30).format(formatter)
        "custom" -> customStart.value.trim().ifBlank { null }?.let { "$it 00:00:00" }
        else -> LocalDateTime.now().minusDays(7).format(formatter)
    }
}

internal fun createdEndFilter(
    formatter: DateTimeFormatter,
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customEnd: MutableState<String>,
): String? {
    if (!isTimeFilterActive.value) return null
    // A custom end D becomes "D 23:59:59", so the whole of that last day is included. Every other
    // window ends at the current time, formatted like the start.
    return if (timeWindow.value == "custom") customEnd.value.trim().ifBlank { null }?.let { "$it 23:59:59" }
        else LocalDateTime.now().format(formatter)
}

/**
 * Returns the trimmed bare date, with no time of day. Outside custom mode, or while the filter is
 * off, the result is null and only the window name is sent to the stats.
 */
internal fun statsStartFilter(
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customStart: MutableState<String>,
): String? =
    if (!isTimeFilterActive.value || timeWindow.value != "custom") null else customStart.value.trim().ifBlank { null }

internal fun statsEndFilter(
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customEnd: MutableState<String>,
): String? =
    if (!isTimeFilterActive.value || timeWindow.value != "custom") null else customEnd.value.trim().ifBlank { null }

// A patient's first ten recordings, for the detail's recordings card and timeline.
internal suspend fun patientRecordingsPage(session: AppSession, patient: HopuPatientDTO): List<HopuRecordingDTO> =
    session.api.recordingPage(null, page = 1, pageSize = 10, patientId = patient.id, patientName = patient.name).items

// Resets the detail state, then loads the full record and its recent recordings. Responses are dropped once another
// patient has been opened in the meantime.
internal fun openPatient(
    scope: CoroutineScope,
    selected: MutableState<HopuPatientDTO?>,
    loadingPatientDetailId: MutableState<String?>,
    fieldHistory: MutableState<HopuProfileFieldHistoryDTO?>,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
    patientRecordings: MutableState<List<HopuRecordingDTO>?>,
    patientAssessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    patientFullMouthDetail: MutableState<HopuFullMouthRecordDTO?>,
    patientAssessmentMessage: MutableState<String?>,
    patientLoadError: MutableState<String?>,
    patientDetailLoadError: MutableState<String?>,
    session: AppSession,
    patient: HopuPatientDTO,
) {
    // The list row is shown at once while the full record loads; the loading id is the token of the request in flight.
    selected.value = patient
    // The token is set before the launch, so a response can compare against it and a later
    // openPatient replaces it.
    loadingPatientDetailId.value = patient.id
    // Clears everything left from the previous patient, so the dialog never shows another
    // patient's notes, recordings or reports while the new record loads.
    fieldHistory.value = null
    quickNoteDetail.value = null
    quickNoteImpacts.value = null
    timelineRecordingDetail.value = null
    timelineRecordingImpacts.value = null
    timelineRecordingTranscript.value = emptyList()
    patientRecordings.value = null
    patientAssessmentDetail.value = null
    patientFullMouthDetail.value = null
    patientAssessmentMessage.value = null
    patientDetailLoadError.value = null
    // This request is not cancelled when another patient is opened. The id checks inside decide
    // whether its result still applies.
    scope.launch {
        val result = runCatching { session.api.patient(patient.id) }
        result.onSuccess { fullDetail ->
            if (loadingPatientDetailId.value == patient.id) {
                // The full record replaces the list row shown so far. Clearing the token then
                // marks the detail as loaded.
                selected.value = fullDetail
                loadingPatientDetailId.value = null
                // A failed recordings request yields null, the same as "not loaded yet", and sets no error.
                val recordings = runCatching { patientRecordingsPage(session, fullDetail) }.getOrNull()
                // Checked again after the recordings request. If patient A was opened and patient
                // B (or a close) came before A's recordings arrived, the selection or token no
                // longer matches, and A's recordings are dropped.
                if (selected.value?.id == patient.id && loadingPatientDetailId.value == null) {
                    patientRecordings.value = recordings
                }
            }
        }
        // Only the request that is still current may report a failure.
        if (result.isFailure && loadingPatientDetailId.value == patient.id) {
            // Clearing the token ends the loading state, and the error lets the dialog offer the
            // retry that calls openPatient again.
            loadingPatientDetailId.value = null
            patientDetailLoadError.value = "网络或服务暂不可用，请稍后重试。"
        }
    }
}

// The detail's pull to refresh: the patient again, then its recordings; done gets a message only when the
// patient fails.
internal suspend fun reloadPatientDetail(
    session: AppSession,
    id: String,
    done: (String?) -> Unit,
    selected: MutableState<HopuPatientDTO?>,
    patientRecordings: MutableState<List<HopuRecordingDTO>?>,
) {
    // On failure, done gets the message and the currently shown record stays unchanged.
    val patient = runCatching { session.api.patient(id) }.getOrElse { done("患者画像刷新失败，请稍后下拉刷新"); return }
    selected.value = patient
    // A failed recordings request keeps the list already shown, and done still reports success,
    // because the patient did load.
    patientRecordings.value = runCatching { patientRecordingsPage(session, patient) }
        .getOrElse { patientRecordings.value }
    done(null)
}

internal suspend fun loadPatientRecordings(
    session: AppSession,
    patient: HopuPatientDTO,
    done: (String?) -> Unit,
    patientRecordings: MutableState<List<HopuRecordingDTO>?>,
) {
    // On failure the list already shown is kept and done gets an error message. On success done
    // gets null.
    runCatching { patientRecordingsPage(session, patient) }
        .onSuccess { patientRecordings.value = it; done(null) }
        .onFailure { done("患者录音加载失败，请稍后重试") }
}

// One row of the patient list: the card, and the next page once the row nears the end (PatientsScreenItemContent).
@Composable
internal fun LazyItemScope.PatientListRow(
    index: Int,
    patient: HopuPatientDTO,
    rows: MutableState<List<HopuPatientDTO>>,
    hasMorePatients: MutableState<Boolean>,
    isLoadingMorePatients: MutableState<Boolean>,
    scope: CoroutineScope,
    pageSize: Int,
    patientLoadError: MutableState<String?>,
    session: AppSession,
    hasOralAssessment: Boolean?,
    oralWechatAdded: Boolean?,
    debouncedKeyword: MutableState<String>,
    selectedStage: MutableState<String?>,
    selectedSource: MutableState<String?>,
    selectedIntent: MutableState<String?>,
    selectedDealPossibility: MutableState<String?>,
    selectedProjectValue: MutableState<String?>,
    selectedCustomerLevel: MutableState<String?>,
    selectedOwner: MutableState<String?>,
    selectedSalesOwner: MutableState<String?>,
    selectedDoctorOwner: MutableState<String?>,
    formatter: DateTimeFormatter,
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customStart: MutableState<String>,
    customEnd: MutableState<String>,
    selected: MutableState<HopuPatientDTO?>,
    loadingPatientDetailId: MutableState<String?>,
    fieldHistory: MutableState<HopuProfileFieldHistoryDTO?>,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
    patientRecordings: MutableState<List<HopuRecordingDTO>?>,
    patientAssessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    patientFullMouthDetail: MutableState<HopuFullMouthRecordDTO?>,
    patientAssessmentMessage: MutableState<String?>,
    patientDetailLoadError: MutableState<String?>,
) {
    // The row reads the current rows, not the snapshot that itemsIndexed was given. If the index
    // no longer points to this patient because the list changed in between, the row draws nothing.
    val items = rows.value
    if (items.getOrNull(index)?.id != patient.id) return
    // The item content is built from all the shared state and then invoked with this item scope
    // and the index.
    PatientsScreenItemContent(
        items,
        rows,
        hasMorePatients,
        isLoadingMorePatients,
        scope,
        pageSize,
        patientLoadError,
        session,
        hasOralAssessment,
        oralWechatAdded,
        debouncedKeyword,
        selectedStage,
        selectedSource,
        selectedIntent,
        selectedDealPossibility,
        selectedProjectValue,
        selectedCustomerLevel,
        selectedOwner,
        selectedSalesOwner,
        selectedDoctorOwner,
        formatter,
        isTimeFilterActive,
        timeWindow,
        customStart,
        customEnd,
        selected,
        loadingPatientDetailId,
        fieldHistory,
        quickNoteDetail,
        quickNoteImpacts,
        timelineRecordingDetail,
        timelineRecordingImpacts,
        timelineRecordingTranscript,
        patientRecordings,
        patientAssessmentDetail,
        patientFullMouthDetail,
        patientAssessmentMessage,
        patientDetailLoadError,
    )(this, index)
}

// The list's only row while it is empty: loading, or nothing found (LoadingEmptyItem).
@Composable
internal fun LazyItemScope.PatientListEmptyItem(loading: Boolean) {
    // Remembering the state keyed on loading creates a new state object whenever the flag changes,
    // so LoadingEmptyItem sees the current value.
    with(LoadingEmptyItem(remember(loading) { mutableStateOf(loading) })) { Content() }
}

@Composable
internal fun PatientListLoadingMoreItem() {
    // The test tag lets UI tests find the spinner shown while more pages may exist.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 14.dp).testTag("patientList.loadingMore"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.size(22.dp), color = hopuPrimary, strokeWidth = 2.dp)
    }
}

// A timeline recording's "apply to profile": writes the impacts, refreshes the patient, then reloads the impacts.
internal suspend fun applyRecordingImpacts(
    session: AppSession,
    recording: HopuRecordingDTO,
    done: (String?) -> Unit,
    impacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    onApplied: suspend () -> Unit,
) {
    // onApplied (the patient refresh) runs before the impacts are reloaded, and done is left to
    // loadRecordingImpacts after a success. On failure, done gets the exception message, or a
    // fixed message when there is none.
    runCatching { session.api.applyRecordingProfileImpacts(recording.id) }
        .onSuccess { onApplied(); loadRecordingImpacts(session, recording, done, impacts) }
        .onFailure { done(it.message ?: "画像更新失败，请稍后重试") }
}

// Transcribes a timeline recording again for the chosen number of speakers; on failure the segments stay.
internal suspend fun retranscribeTimelineRecording(
    session: AppSession,
    recording: HopuRecordingDTO,
    speakerCount: Int,
    done: () -> Unit,
    transcript: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    // A successful retranscription replaces all segments at once. done is called whether or not it
    // succeeded, and it is given no error message.
    runCatching { session.api.retranscribeRecording(recording.id, speakerCount) }.onSuccess { transcript.value = it }
    done()
}
