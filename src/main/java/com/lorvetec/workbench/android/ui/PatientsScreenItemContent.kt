/*
 * Renders one row of the patient list inside a lazy list, and drives paging and the opening of
 * patient details from that row. The class is built with the list snapshot and the screen's shared
 * state as MutableState holders, then invoked once per index by the lazy list. Each call looks up
 * the patient at that index and launches an effect that may call loadMorePatients with the current
 * filter and time-window holders. It then draws a PatientCard whose click passes the detail
 * holders to openPatient. Any loading results can only reach the screen through the state holders
 * shared with the caller, because this class keeps nothing of its own.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuProfileFieldHistoryDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Each field is either a holder passed through unchanged or a plain
 * value captured at construction: the page size, the formatter and the two Boolean? oral filters.
 * Changing any of those plain values therefore needs a new instance.
 */
class PatientsScreenItemContent(
    private val items: List<HopuPatientDTO>,
    private val rows: MutableState<List<HopuPatientDTO>>,
    private val hasMorePatients: MutableState<Boolean>,
    private val isLoadingMorePatients: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val patientPageSize: Int,
    private val patientLoadError: MutableState<String?>,
    private val session: AppSession,
    private val hasOralAssessment: Boolean?,
    private val oralWechatAdded: Boolean?,
    private val debouncedKeyword: MutableState<String>,
    private val selectedStage: MutableState<String?>,
    private val selectedSource: MutableState<String?>,
    private val selectedIntent: MutableState<String?>,
    private val selectedDealPossibility: MutableState<String?>,
    private val selectedProjectValue: MutableState<String?>,
    private val selectedCustomerLevel: MutableState<String?>,
    private val selectedOwner: MutableState<String?>,
    private val selectedSalesOwner: MutableState<String?>,
    private val selectedDoctorOwner: MutableState<String?>,
    private val patientListDateTimeFormatter: DateTimeFormatter,
    private val isTimeFilterActive: MutableState<Boolean>,
    private val timeWindow: MutableState<String>,
    private val customStart: MutableState<String>,
    private val customEnd: MutableState<String>,
    private val selected: MutableState<HopuPatientDTO?>,
    private val loadingPatientDetailId: MutableState<String?>,
    private val fieldHistory: MutableState<HopuProfileFieldHistoryDTO?>,
    private val quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    private val quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    private val timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    private val timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    private val timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
    private val patientRecordings: MutableState<List<HopuRecordingDTO>?>,
    private val patientAssessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    private val patientFullMouthDetail: MutableState<HopuFullMouthRecordDTO?>,
    private val patientAssessmentMessage: MutableState<String?>,
    private val patientDetailLoadError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The row is read from the items snapshot, while the paging check and load use rows.value.
        // So index must be valid for items, or this throws IndexOutOfBoundsException.
        val patient = items[index]
        // Load the next page once this row is close enough to the end of the list.
        LaunchedEffect(index, rows.value.size, hasMorePatients.value) {
            // The effect restarts whenever the index, the loaded row count or the has-more flag
            // changes. isLoadingMorePatients is read here but is not a key, so a change to it
            // alone does not rerun the check. For example, when a page arrives and rows.value.size
            // grows, the effect relaunches for rows still composed, and they re-evaluate against
            // the new count.
            if (shouldPrefetchListPage(index, rows.value.size, hasMorePatients.value, isLoadingMorePatients.value)) {
                // Filter, result and error state are handed over as holders rather than as read
                // values, so the callee reads and writes them itself.
                loadMorePatients(
                    scope = scope,
                    isLoadingMore = isLoadingMorePatients,
                    hasMore = hasMorePatients,
                    patientPageSize = patientPageSize,
                    patientLoadError = patientLoadError,
                    session = session,
                    hasOralAssessment = hasOralAssessment,
                    oralWechatAdded = oralWechatAdded,
                    rows = rows,
                    debouncedKeyword = debouncedKeyword,
                    selectedStage = selectedStage,
                    selectedSource = selectedSource,
                    selectedIntent = selectedIntent,
                    selectedDealPossibility = selectedDealPossibility,
                    selectedProjectValue = selectedProjectValue,
                    selectedCustomerLevel = selectedCustomerLevel,
                    selectedOwner = selectedOwner,
                    selectedSalesOwner = selectedSalesOwner,
                    selectedDoctorOwner = selectedDoctorOwner,
                    formatter = patientListDateTimeFormatter,
                    isTimeFilterActive = isTimeFilterActive,
                    timeWindow = timeWindow,
                    customStart = customStart,
                    customEnd = customEnd,
                )
            }
        }
        // The click lambda captures this row's patient, so a tap opens the patient composed at
        // this index. The test tag is built from the patient's name, in the form
        // patientCard.<name>.button.
        PatientCard(
            patient = patient,
            onClick = {
                openPatient(
                    scope = scope,
                    selected = selected,
                    loadingPatientDetailId = loadingPatientDetailId,
                    fieldHistory = fieldHistory,
                    quickNoteDetail = quickNoteDetail,
                    quickNoteImpacts = quickNoteImpacts,
                    timelineRecordingDetail = timelineRecordingDetail,
                    timelineRecordingImpacts = timelineRecordingImpacts,
                    timelineRecordingTranscript = timelineRecordingTranscript,
                    patientRecordings = patientRecordings,
                    patientAssessmentDetail = patientAssessmentDetail,
                    patientFullMouthDetail = patientFullMouthDetail,
                    patientAssessmentMessage = patientAssessmentMessage,
                    patientLoadError = patientLoadError,
                    patientDetailLoadError = patientDetailLoadError,
                    session = session,
                    patient = patient,
                )
            },
            modifier = Modifier.testTag("patientCard.${patient.name}.button"),
        )
    }
}
