/*
 * Hosts a patient's detail dialog opened from outside the patient list, keeping all of its state
 * in local holders and running each dialog callback as a coroutine on one remembered scope.
 * Loaders receive MutableState holders by reference, and recomposition carries their new values
 * back into PatientDetailDialog and the secondary dialogs. The recording, full-mouth and notice
 * dialogs appear only while their holder is non-null or non-blank, and closing one resets its
 * holder. Quick-note requests share a generation counter, and many callbacks are handed onChanged
 * so the opener can refresh.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.finishQuickNoteVoiceStream
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuProfileFieldHistoryDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.launch

/**
 * A patient's detail opened from elsewhere (a recording's bound patient): PatientDetailDialog on its own state, with
 * the recording, assessment and full-mouth dialogs it opens. Every change reports [onChanged] so the opener can reload.
 */
@Composable
fun PatientDetailHostDialog(
    session: AppSession,
    patient: HopuPatientDTO,
    sourceOptions: List<String>,
    consultantOwnerOptions: List<String>,
    salesOwnerOptions: List<String>,
    doctorOwnerOptions: List<String>,
    createDefaults: RecordingCreatePatientDefaults,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    // Launched work is tied to this composition, so leaving it cancels any load still in flight.
    val scope = rememberCoroutineScope()
    // Every holder is keyed on patient.id. A new id starts from fresh state, but a new patient
    // object with the same id keeps the old currentPatient value instead of taking the argument.
    val currentPatient = remember(patient.id) { mutableStateOf(patient) }
    val fieldHistory = remember(patient.id) { mutableStateOf<HopuProfileFieldHistoryDTO?>(null) }
    val quickNoteDetail = remember(patient.id) { mutableStateOf<HopuQuickNoteDTO?>(null) }
    val quickNoteImpacts = remember(patient.id) { mutableStateOf<HopuQuickNoteProfileImpactsDTO?>(null) }
    // The open and close callbacks bump this counter. Reload reads it without bumping it.
    val quickNoteRequestGeneration = remember(patient.id) { mutableIntStateOf(0) }
    val timelineRecordingDetail = remember(patient.id) { mutableStateOf<HopuRecordingDTO?>(null) }
    val timelineRecordingImpacts = remember(patient.id) { mutableStateOf<HopuRecordingProfileImpactsDTO?>(null) }
    val timelineRecordingTranscript = remember(patient.id) {
        mutableStateOf<List<HopuTranscriptSegmentDTO>>(emptyList())
    }
    val patientRecordings = remember(patient.id) { mutableStateOf<List<HopuRecordingDTO>>(emptyList()) }
    val assessmentDetail = remember(patient.id) { mutableStateOf<HopuOralAssessmentDTO?>(null) }
    val fullMouthDetail = remember(patient.id) { mutableStateOf<HopuFullMouthRecordDTO?>(null) }
    // Blank means no notice.
    val assessmentMessage = remember(patient.id) { mutableStateOf("") }
    // Starts true so the first frame shows loading before the LaunchedEffect below has run.
    val isLoadingDetail = remember(patient.id) { mutableStateOf(true) }
    val detailLoadError = remember(patient.id) { mutableStateOf<String?>(null) }
    // Clears the last error and shows loading before each fetch. Only the callback handed to
    // loadPatientDetail records an error and ends loading here.
    val loadDetail: () -> Unit = {
        isLoadingDetail.value = true
        detailLoadError.value = null
        scope.launch {
            loadPatientDetail(
                session,
                patient.id,
                { error -> detailLoadError.value = error; isLoadingDetail.value = false },
                currentPatient,
                patientRecordings,
            )
        }
    }
    // Runs once per patient id and again when the id changes. The same lambda is also passed as
    // the retry action.
    LaunchedEffect(patient.id) { loadDetail() }

    // Arguments are positional, so their order must follow PatientDetailDialog's parameter list.
    // The user id falls back to an empty string when nobody is signed in, and the source options
    // are recomputed from the patient's current source on each recomposition.
    PatientDetailDialog(
        session,
        currentPatient.value,
        session.user?.id ?: "",
        fieldHistory.value,
        quickNoteDetail.value,
        quickNoteImpacts.value,
        patientRecordings.value,
        patientEditSourceOptions(sourceOptions, currentPatient.value.source),
        consultantOwnerOptions,
        salesOwnerOptions,
        doctorOwnerOptions,
        onDismiss,
        { id, done -> scope.launch { loadPatientDetail(session, id, done, currentPatient, patientRecordings) } },
        { payload, finish ->
            scope.launch { updatePatientRecord(session, payload, currentPatient, onChanged, finish) }
        },
        { content, inputType, finish ->
            scope.launch {
                AndroidPatientDetailHost(
                    session,
                    content,
                    inputType,
                    onChanged,
                    currentPatient,
                    quickNoteDetail,
                    quickNoteImpacts,
                    finish,
                )
            }
        },
        { content, _, finish ->
            scope.launch {
                // This is the same host call as typed notes, except that the second argument is
                // ignored and the input type is fixed to the Voice accessibility key.
                AndroidPatientDetailHost(
                    session,
                    content,
                    QuickNoteInputMode.Voice.accessibilityKey,
                    onChanged,
                    currentPatient,
                    quickNoteDetail,
                    quickNoteImpacts,
                    finish,
                )
            }
        },
        { session.api.startQuickNoteVoiceStream() },
        { streamId, index, chunk -> session.api.appendQuickNoteVoiceStreamChunk(streamId, index, chunk) },
        { streamId -> session.api.finishQuickNoteVoiceStream(streamId) },
        { streamId -> session.api.cancelQuickNoteVoiceStream(streamId) },
        { streamId -> session.api.quickNoteVoiceStreamResult(streamId) },
        { fieldKey, done ->
            scope.launch { FetchPatientFieldHistory(session, fieldKey, currentPatient, done, fieldHistory)(this) }
        },
        { payload, finish ->
            scope.launch { UpdatePatientOwners(session, payload, currentPatient, onChanged, finish)(this) }
        },
        { noteId, done ->
            // A new generation lets stale quick note responses be ignored.
            val generation = quickNoteRequestGeneration.intValue + 1
            // The counter is written before launching, so a later open raises it before this
            // request returns. For example, opening note A sets 1 and opening B sets 2, while A's
            // request still carries 1.
            quickNoteRequestGeneration.intValue = generation
            scope.launch {
                loadQuickNoteDetail(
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
            scope.launch {
                // RecordingDetailDialog below watches the timeline holders passed here, and it
                // opens once the detail holder is non-null.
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
        { done -> scope.launch { loadPatientRecordings(session, currentPatient.value, done, patientRecordings) } },
        { onChanged() },
        { done -> scope.launch { loadOralAssessmentDetail(session, currentPatient, assessmentDetail, done) } },
        { scope.launch { loadFullMouthDetail(session, currentPatient, assessmentMessage, fullMouthDetail) } },
        {
            // Closing also bumps the generation, so every quick-note request already launched
            // carries an older number than the counter. The shown detail and impacts are then
            // cleared.
            quickNoteRequestGeneration.intValue = quickNoteRequestGeneration.intValue + 1
            quickNoteDetail.value = null
            quickNoteImpacts.value = null
        },
        { noteId ->
            val generation = quickNoteRequestGeneration.intValue
            // Reload reuses the current generation, so its request stays current unless an open or
            // close happens meanwhile.
            scope.launch {
                reloadQuickNoteDetail(
                    session,
                    noteId,
                    quickNoteRequestGeneration,
                    quickNoteDetail,
                    quickNoteImpacts,
                    currentPatient,
                    generation,
                    onChanged,
                )
            }
        },
        { noteId, finish ->
            scope.launch {
                deleteQuickNoteAndRefresh(
                    session,
                    noteId,
                    onChanged,
                    quickNoteDetail,
                    quickNoteImpacts,
                    currentPatient,
                    finish,
                )
            }
        },
        isLoadingDetail.value,
        detailLoadError.value,
        loadDetail,
    )

    // The dialog shows only while a timeline recording is set. The literal false and nulls fill
    // positional parameters of RecordingDetailDialog.
    timelineRecordingDetail.value?.let { recording ->
        RecordingDetailDialog(
            session,
            recording,
            timelineRecordingImpacts.value,
            timelineRecordingTranscript.value,
            sourceOptions,
            consultantOwnerOptions,
            salesOwnerOptions,
            doctorOwnerOptions,
            createDefaults,
            false,
            null,
            null,
            null,
            {
                // Clearing the detail closes the dialog. Impacts and transcript are reset too, so
                // the next recording opened starts empty instead of showing this one's data.
                timelineRecordingDetail.value = null
                timelineRecordingImpacts.value = null
                timelineRecordingTranscript.value = emptyList()
            },
            { patientId, scene, done ->
                scope.launch {
                    // Rebinding receives both the timeline detail and currentPatient holders, plus
                    // onChanged for the opener.
                    patientDetailRebind(
                        session,
                        recording,
                        patientId,
                        scene,
                        onChanged,
                        done,
                        timelineRecordingDetail,
                        currentPatient,
                    )
                }
            },
            { payload, scene, done ->
                scope.launch {
                    patientDetailCreateAndRebind(
                        session,
                        payload,
                        recording,
                        scene,
                        onChanged,
                        done,
                        timelineRecordingDetail,
                        currentPatient,
                    )
                }
            },
            { done ->
                scope.launch {
                    // The trailing lambda is the reload step handed to this call. It refreshes
                    // currentPatient through reloadCurrentPatient with onChanged.
                    applyRecordingImpacts(session, recording, done, timelineRecordingImpacts) {
                        reloadCurrentPatient(onChanged, session, currentPatient)
                    }
                }
            },
            { done ->
                scope.launch { appendRecordingTranscript(done, recording, session, timelineRecordingTranscript) }
            },
            { speakerCount, done ->
                scope.launch {
                    retranscribeTimelineRecording(session, recording, speakerCount, done, timelineRecordingTranscript)
                }
            },
            { target, finish ->
                scope.launch {
                    reloadBoundPatient(
                        session,
                        target,
                        finish,
                        currentPatient,
                        timelineRecordingDetail,
                        timelineRecordingImpacts,
                        timelineRecordingTranscript,
                    )
                }
            },
        )
    }

    // Receives the assessment holder by reference. A null error becomes an empty message, which
    // the notice check at the end treats as no notice. Generate, authorize and delete each build a
    // new task object per call and run it immediately.
    PatientAssessmentReportHost(
        session,
        assessmentDetail,
        { error -> assessmentMessage.value = error.orEmpty() },
        { report, done ->
            GenerateOralAssessmentTask(session, report, onChanged, assessmentDetail, currentPatient, done).run()
        },
        { report, phone, wechat, done ->
            AuthorizeOralAssessmentTask(
                session,
                report,
                phone,
                wechat,
                onChanged,
                assessmentDetail,
                currentPatient,
                done,
            ).run()
        },
        { report, done ->
            DeleteOralAssessmentTask(session, report, onChanged, assessmentDetail, currentPatient, done).run()
        },
        { reloadCurrentPatient(onChanged, session, currentPatient) },
    )

    // Shown while a full-mouth record is held. Dismissing sets the holder to null, and the capture
    // lambda passes ids straight to the API.
    fullMouthDetail.value?.let { record ->
        PatientFullMouthSummaryDialog(
            record,
            { fullMouthDetail.value = null },
            { id -> session.api.chairsideCapture(id) },
        )
    }

    // Blank or whitespace-only messages show nothing. Dismissing writes an empty string, which
    // closes the notice.
    assessmentMessage.value.takeIf { it.isNotBlank() }?.let { message ->
        IosOperationNoticeDialog(
            message,
            { assessmentMessage.value = "" },
            "口腔资料",
            null,
            "patientCenter.assessment.notice.button",
        )
    }
}

// The state accessors FetchPatientFieldHistory and UpdatePatientOwners read and write through.
internal fun currentPatient(state: MutableState<HopuPatientDTO>): HopuPatientDTO = state.value
internal fun setCurrentPatient(state: MutableState<HopuPatientDTO>, value: HopuPatientDTO) { state.value = value }
internal fun setFieldHistory(state: MutableState<HopuProfileFieldHistoryDTO?>, value: HopuProfileFieldHistoryDTO) {
    state.value = value
}
