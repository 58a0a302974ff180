/*
 * Holds all the remembered state for the patient list, its filters, the create form, the modal
 * dialogs and the selected patient's detail. Local helpers turn the period settings into
 * created-date and stats range strings. openPatient clears the old detail, then loads the full
 * patient and up to 10 recordings in a coroutine. loadingPatientDetailId and selected act as a
 * guard, so a response from a patient who is no longer open is dropped.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun PatientsScreen(
    session: AppSession,
) {
    // This scope is tied to the composition, so loads started by openPatient are cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()

    // Core State
    var patients by remember { mutableStateOf<List<HopuPatientDTO>>(emptyList()) }
    var staffList by remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    var stats by remember { mutableStateOf<HopuPatientStatsDTO?>(null) }

    // Selected patient detail
    var selected by remember { mutableStateOf<HopuPatientDTO?>(null) }
    // Set to the patient's id while that patient's full record is loading and cleared once it
    // arrives or fails; responses compare against it to detect that another patient was opened
    // since.
    var loadingPatientDetailId by remember { mutableStateOf<String?>(null) }
    var patientDetailLoadError by remember { mutableStateOf<String?>(null) }
    var profileHistory by remember { mutableStateOf<HopuProfileFieldHistoryDTO?>(null) }
    var latestNote by remember { mutableStateOf<HopuQuickNoteDTO?>(null) }
    var noteProfileImpacts by remember { mutableStateOf<HopuQuickNoteProfileImpactsDTO?>(null) }
    var listPage by remember { mutableIntStateOf(1) }
    var latestRecording by remember { mutableStateOf<HopuRecordingDTO?>(null) }
    var recordingProfileImpacts by remember { mutableStateOf<HopuRecordingProfileImpactsDTO?>(null) }
    var transcriptSegments by remember { mutableStateOf<List<HopuTranscriptSegmentDTO>>(emptyList()) }
    // Null means the recordings have not arrived or their request failed, which is not the same as
    // an empty list.
    var patientRecordings by remember { mutableStateOf<List<HopuRecordingDTO>?>(null) }
    var latestOralAssessment by remember { mutableStateOf<HopuOralAssessmentDTO?>(null) }
    var latestFullMouthRecord by remember { mutableStateOf<HopuFullMouthRecordDTO?>(null) }
    var detailError by remember { mutableStateOf<String?>(null) }

    // Search / Filters / Drafts
    var search by remember { mutableStateOf("") }
    var doctorFilter by remember { mutableStateOf("") }
    var statusFilter by remember { mutableStateOf("") }
    var tagFilter by remember { mutableStateOf("") }
    var newTagDraft by remember { mutableStateOf("") }
    var createName by remember { mutableStateOf("") }
    var createGender by remember { mutableStateOf("") }
    var createBirthDate by remember { mutableStateOf("") }
    var createPhone by remember { mutableStateOf("") }
    var createIdNumber by remember { mutableStateOf("") }
    var createAddress by remember { mutableStateOf("") }
    var createAllergies by remember { mutableStateOf("") }
    var createRemark by remember { mutableStateOf("") }
    var periodMode by remember { mutableStateOf("week") } // "month" / "custom"; anything else means the last 7 days
    var periodEnabled by remember { mutableStateOf(false) }
    var periodStartDraft by remember { mutableStateOf("") }
    var periodEndDraft by remember { mutableStateOf("") }

    // Modal states
    var createOpen by remember { mutableStateOf(false) }
    var filtersOpen by remember { mutableStateOf(false) }
    var statsOpen by remember { mutableStateOf(false) }
    var detailNotice by remember { mutableStateOf<String?>(null) }
    var deleteConfirmOpen by remember { mutableStateOf(false) }
    var tagEditorOpen by remember { mutableStateOf(false) }
    var statsPage by remember { mutableIntStateOf(1) }

    // Used only for the relative ranges; custom drafts are passed on as typed, with no parsing or
    // format check.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    // Month mode goes back 30 days, not a calendar month. In custom mode a draft of only spaces
    // trims to blank and gives null, so no lower bound is sent.
    fun createdStartFilter(): String? {
        if (!periodEnabled) return null
        return when (periodMode) {
            "month" -> LocalDateTime.now().minusDays(30).format(formatter)
            "custom" -> periodStartDraft.trim().ifBlank { null }
            else -> LocalDateTime.now().minusDays(7).format(formatter)
        }
    }

    // Week and month ranges always end at the current moment, matching the start computed in
    // createdStartFilter.
    fun createdEndFilter(): String? {
        if (!periodEnabled) return null
        return if (periodMode == "custom") {
            periodEndDraft.trim().ifBlank { null }
        } else {
            LocalDateTime.now().format(formatter)
        }
    }

    // Stats only take an explicit range in custom mode.
    fun statsStartFilter(): String? {
        if (!periodEnabled || periodMode != "custom") return null
        return periodStartDraft.trim().ifBlank { null }
    }

    fun statsEndFilter(): String? {
        // Same rule as the start: outside custom mode no end bound is given.
        if (!periodEnabled || periodMode != "custom") return null
        return periodEndDraft.trim().ifBlank { null }
    }

    // Resets the detail state, then loads the full record and its recent recordings.
    // Responses are dropped once another patient has been opened in the meantime.
    fun openPatient(patient: HopuPatientDTO) {
        selected = patient
        // Set before the request goes out, so the checks in the coroutine can tell whether this
        // patient is still the one loading.
        loadingPatientDetailId = patient.id
        // Every detail field is cleared here so nothing from the previous patient stays visible
        // while the new one loads.
        profileHistory = null
        latestNote = null
        noteProfileImpacts = null
        latestRecording = null
        recordingProfileImpacts = null
        transcriptSegments = emptyList()
        patientRecordings = null
        latestOralAssessment = null
        latestFullMouthRecord = null
        detailError = null
        detailNotice = null
        patientDetailLoadError = null
        scope.launch {
            // Failures are captured in result instead of thrown, and the failure branch further
            // down handles them.
            val result = runCatching { session.api.patient(patient.id) }
            result.onSuccess { fullDetail ->
                if (loadingPatientDetailId == patient.id) {
                    // Replaces the list summary with the full record, only while this patient is
                    // still the one loading.
                    selected = fullDetail
                    // Cleared before the recordings request, so the later check relies on selected
                    // to confirm the patient.
                    loadingPatientDetailId = null
                    val recordings = runCatching {
                        // patientId prefers a trimmed, non-empty dbId. For example, a dbId of " 42
                        // " sends "42", while a dbId of only spaces or null falls back to id. A
                        // failed request turns into null through getOrNull.
                        session.api.recordingPage(
                            null,
                            current = 1,
                            size = 10,
                            patientId = fullDetail.dbId?.trim()?.takeIf { it.isNotEmpty() } ?: fullDetail.id,
                            patientName = fullDetail.name,
                        ).items
                    }.getOrNull()
                    // While the recordings were loading, another openPatient may have set a new id
                    // or replaced selected; in either case the result is thrown away.
                    if (loadingPatientDetailId == null && selected?.id == patient.id) {
                        patientRecordings = recordings
                    }
                }
            }
            // A failure is only shown if this patient is still loading. selected keeps the summary
            // passed in, so the list entry stays visible next to the error.
            if (result.exceptionOrNull() != null && loadingPatientDetailId == patient.id) {
                loadingPatientDetailId = null
                patientDetailLoadError = "网络或服务暂不可用，请稍后重试。"
            }
        }
    }

}
