package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.api.RecordingEventsWatcher
import com.lorvetec.workbench.android.api.RecordingRange
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

const val LOCAL_PENDING_PHONE_RECORDING_PREFIX = "local-phone:"

private val recordingVisibleStates = listOf(
    RecordingState.Transcribing,
    RecordingState.PendingClaim,
    RecordingState.Analyzing,
    RecordingState.NoText,
    RecordingState.Archived
)

@Composable
fun RecordingsScreen(
    session: AppSession,
    selectedState: RecordingState,
    onSelectedStateChange: (RecordingState) -> Unit,
    initialRecordingId: String? = null,
    initialSegmentId: String? = null,
    initialStartSeconds: Int? = null,
    onInitialRecordingConsumed: () -> Unit = {},
    pendingPhoneSessionId: String? = null,
    onPendingPhoneSessionConsumed: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val visibleStates = recordingVisibleStates
    // Read once per pending session id from the upload store, so the phone recording shows before
    // the server list arrives.
    val pendingPhoneRecording = remember(pendingPhoneSessionId) {
        pendingPhoneSessionId?.let { sessionId ->
            pendingPhoneRecordingRow(
                entry = RecordingUploadStore(context).read(),
                sessionId = sessionId,
                now = System.currentTimeMillis()
            )
        }
    }
    // Keyed on the session id, so a new pending session replaces the previous local row.
    var pendingPhoneRow by remember(pendingPhoneSessionId) { mutableStateOf(pendingPhoneRecording) }
    // Seeded with the local pending row so the list is not empty during the first fetch.
    var rows by remember { mutableStateOf(pendingPhoneRecording?.let(::listOf).orEmpty()) }
    var staff by remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    var recordingCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var recordingRange by remember { mutableStateOf(RecordingRange.Today) }
    var recordingOverview by remember { mutableStateOf<HopuRecordingOverviewDTO?>(null) }
    var recordingOverviewLoading by remember { mutableStateOf(true) }
    var recordingOverviewError by remember { mutableStateOf<String?>(null) }
    var recordingPage by remember { mutableIntStateOf(1) }
    var hasMoreRecordings by remember { mutableStateOf(false) }
    var isLoadingMoreRecordings by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<HopuRecordingDTO?>(null) }
    var bindingMode by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<HopuRecordingDTO?>(null) }
    var impacts by remember { mutableStateOf<HopuRecordingProfileImpactsDTO?>(null) }
    var transcriptSegments by remember { mutableStateOf<List<HopuTranscriptSegmentDTO>>(emptyList()) }
    var detailInitialSegmentId by remember { mutableStateOf<String?>(null) }
    var detailInitialStartSeconds by remember { mutableStateOf<Int?>(null) }
    var recordingPatientDetail by remember { mutableStateOf<HopuPatientDTO?>(null) }
    var recordingLoadError by remember { mutableStateOf<String?>(null) }
    val silentRefreshGuard = remember { AtomicBoolean(false) }
    val recordingListRequestGate = remember { RecordingRequestGate() }
    val recordingOverviewRequestGate = remember { RecordingRequestGate() }
    var watchedProcessingKeys by remember { mutableStateOf(emptySet<String>()) }
    // No loading state when a pending row is already on screen.
    var loading by remember { mutableStateOf(pendingPhoneRecording == null) }
    var refresh by remember { mutableIntStateOf(0) }

    val patientSourceOptions = rememberTenantPatientSourceOptions(session)
    // Owners already on loaded rows are added, so a consultant missing from the staff list can
    // still be chosen.
    val consultantOwnerOptions = remember(staff, rows) {
        patientOwnerOptions(
            staff.filter { member -> member.role.contains("咨询") || member.role.contains("管理") },
            rows.mapNotNull { recording -> recording.owner }
        )
    }
    val salesOwnerOptions = remember(staff) {
        patientOwnerOptions(
            staff.filter { member ->
                member.role.contains("销售") || member.role.contains("前台") || member.role.contains("管理")
            },
            emptyList()
        )
    }
    val doctorOwnerOptions = remember(staff) {
        patientOwnerOptions(
            staff.filter { member -> member.role.contains("医生") || member.role.contains("管理") },
            emptyList()
        )
    }

    // The fallback owner is the user's owner key, then their name, then an empty string.
    val ownerDefaults = patientCreateOwnerDefaults(
        role = session.user?.role,
        fallbackOwner = session.user?.ownerKey ?: session.user?.name ?: ""
    )
    val owner = ownerDefaults.owner
    val salesOwner = ownerDefaults.salesOwner
    val doctorOwner = ownerDefaults.doctorOwner

    // Any change to the refresh counter, state filter or range restarts from page 1, so a
    // pull-to-refresh or tab switch never appends to an older page.
    LaunchedEffect(refresh, selectedState, recordingRange) {
        recordingPage = 1
        refreshRecordings()
    }
    // Keyed on user and tenant so the events stream is cancelled and reopened when either changes;
    // each event triggers a silent reload that keeps the list visible.
    LaunchedEffect(session.user?.id, session.user?.tenantId) {
        val eventsWatcher = RecordingEventsWatcher(session.api)
        eventsWatcher.watch { refreshRecordings(silent = true) }
    }
    // The key joins each row's stable key, state and state time, so the effect restarts, and
    // re-checks whether polling is needed, whenever any row changes state.
    LaunchedEffect(
        selectedState,
        rows.map { recording ->
            "${recordingStableKey(recording)}:${recording.state}:${recording.stateTime}"
        }.joinToString()
    ) {
        // Poll only while something on screen is still being processed.
        if (isProcessingRecordingState(selectedState) || rows.any { isProcessingRecording(it) }) {
            // Runs until the key changes or the screen leaves composition, either of which cancels
            // this coroutine.
            while (true) {
                delay(4_000)
                refreshRecordings(silent = true)
            }
        }
    }

    // Per-recording state is cleared before the fetch so the dialog does not show the previous
    // recording's impacts or transcript.
    val openRecordingDetail: (HopuRecordingDTO, Boolean) -> Unit = { recording, binding ->
        selected = recording
        bindingMode = binding
        impacts = null
        transcriptSegments = emptyList()
        detailInitialSegmentId = null
        detailInitialStartSeconds = null
        scope.launch {
            // A failed fetch is ignored and the dialog keeps showing the list row.
            runCatching { session.api.recording(recording.id) }.getOrNull()?.let { detail = it }
        }
    }

    // Re-runs when rows change, so a target not yet loaded is looked up again after the next
    // refresh.
    LaunchedEffect(initialRecordingId, rows, selectedState) {
        val targetId = initialRecordingId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // Matches either the id or the dbId; a recording fetched directly is only opened if the
        // current user may see it.
        val target = rows.firstOrNull { recording -> recording.id == targetId || recording.dbId == targetId }
            ?: runCatching { session.api.recording(targetId) }.getOrNull()
                ?.takeIf { fetched -> recordingsVisibleToCurrentUser(session, listOf(fetched)).isNotEmpty() }
        if (target != null) {
            openRecordingDetail(target, false)
            // Set after opening because openRecordingDetail resets both to null.
            detailInitialSegmentId = initialSegmentId
            detailInitialStartSeconds = initialStartSeconds
            // Called only when a target was found, so a failed lookup can retry on the next rows
            // change.
            onInitialRecordingConsumed()
        }
    }

    val quickConfirmRecording: (HopuRecordingDTO) -> Unit = { recording ->
        val patientId = recording.boundPatientId ?: ""
        val scene = RecordingScene.entries.firstOrNull { entry ->
            entry.apiValue == recording.suggestedScene || entry.apiValue == recording.scene
        }
        if (patientId.isNotBlank() && scene != null) {
            scope.launch {
                runCatching { session.api.claimRecording(recording.id, patientId, scene.apiValue) }
                    .onSuccess { refresh++ }
                    .onFailure { error -> recordingLoadError = error.message }
            }
        } else {
            // Without a bound patient or a known scene, the user must pick them in the binding
            // dialog.
            openRecordingDetail(recording, true)
        }
    }

    ScreenList(
        title = "录音管理",
        loading = loading,
        onRefresh = { refresh++ },
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                RecordingOverviewHeader(
                    recordingOverview,
                    recordingOverviewLoading,
                    recordingOverviewError,
                    recordingRange,
                    { range ->
                        recordingRange = range
                        // The overview and page are cleared here; the effect keyed on the range
                        // reloads the list.
                        recordingOverview = null
                        recordingOverviewError = null
                        recordingPage = 1
                    },
                    { scope.launch { refreshOverview() } }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    visibleStates.forEach { state ->
                        RecordingStateFilterChip(
                            state = state,
                            selected = selectedState == state,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("recordingList.state.${state.apiValue}.button"),
                            onClick = { onSelectedStateChange(state) }
                        )
                    }
                }
                recordingLoadError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        listTopPadding = EmployeeAlignedScreenListTopPadding
    ) {
        if (rows.isEmpty()) {
            item {
                Text(
                    text = when {
                        // Loading text wins over an error, and an error wins over the empty
                        // message.
                        loading -> "正在加载…"
                        recordingLoadError != null -> recordingLoadError.orEmpty()
                        else -> "暂无${selectedState.apiValue}录音"
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Stable keys keep item identity across refreshes, so cards do not recompose from scratch
        // when rows are replaced.
        itemsIndexed(rows, key = { _, recording -> recordingStableKey(recording) }) { index, recording ->
            RecordingListCard(
                recording = recording,
                onOpen = { openRecordingDetail(recording, false) },
                onQuickConfirm = { quickConfirmRecording(recording) }
            )
            // Infinite scroll exists only for archived recordings and fires when the last row is
            // composed.
            if (selectedState == RecordingState.Archived && index == rows.lastIndex &&
                hasMoreRecordings && !isLoadingMoreRecordings
            ) {
                // Keyed on the page so each page is requested once while the last row stays
                // composed.
                LaunchedEffect(recordingPage) { loadMoreRecordings() }
            }
        }
        if (selectedState == RecordingState.Archived && hasMoreRecordings) {
            item {
                if (isLoadingMoreRecordings) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp))
                }
            }
        }
    }

    // The fetched detail replaces the list row once available.
    selected?.let { recording ->
        RecordingDetailDialog(
            session,
            detail ?: recording,
            impacts,
            transcriptSegments,
            patientSourceOptions,
            consultantOwnerOptions,
            salesOwnerOptions,
            doctorOwnerOptions,
            RecordingCreatePatientDefaults(owner, salesOwner, doctorOwner),
            bindingMode,
            detailInitialSegmentId,
            detailInitialStartSeconds,
            onDismiss = {
                selected = null
                bindingMode = false
                detail = null
                impacts = null
                transcriptSegments = emptyList()
                detailInitialSegmentId = null
                detailInitialStartSeconds = null
            },
            onBindPatient = { patientId, scene, done ->
                scope.launch {
                    runCatching { session.api.claimRecording(recording.id, patientId, scene.apiValue) }
                        .onSuccess {
                            // The claimed row is dropped at once instead of waiting for the
                            // refresh.
                            rows = rows.filterNot { row -> row.id == recording.id }
                            selected = null
                            detail = null
                            bindingMode = false
                            done(null)
                            // A claimed recording no longer belongs in the pending-claim list, so
                            // the filter follows it to Analyzing.
                            if (selectedState == RecordingState.PendingClaim) {
                                onSelectedStateChange(RecordingState.Analyzing)
                            }
                            refresh++
                        }
                        .onFailure { error -> done(error.message) }
                }
            },
            onCreatePatientAndBind = { payload, scene, done ->
                scope.launch {
                    // Creation and claim share one failure path; if the claim fails, the created
                    // patient remains and only the error is reported.
                    runCatching {
                        val patient = session.api.createPatient(payload)
                        session.api.claimRecording(recording.id, patient.id, scene.apiValue)
                    }
                        .onSuccess {
                            rows = rows.filterNot { row -> row.id == recording.id }
                            selected = null
                            bindingMode = false
                            detail = null
                            done(null)
                            if (selectedState == RecordingState.PendingClaim) {
                                onSelectedStateChange(RecordingState.Analyzing)
                            }
                            refresh++
                        }
                        .onFailure { error -> done(error.message) }
                }
            },
            onApplyProfileImpacts = { done ->
                scope.launch {
                    runCatching { session.api.applyRecordingProfileImpacts(recording.id) }
                        .onSuccess { updated ->
                            impacts = updated
                            done(null)
                        }
                        .onFailure { error -> done(error.message) }
                }
            },
            onReloadTranscript = { done ->
                scope.launch {
                    // Each fetch fails on its own, and finally guarantees done() so the dialog's
                    // busy state always ends.
                    try {
                        runCatching { session.api.recording(recording.id) }.getOrNull()?.let { detail = it }
                        runCatching { session.api.recordingTranscriptSegments(recording.id) }.getOrNull()
                            ?.let { transcriptSegments = it }
                    } finally {
                        done()
                    }
                }
            },
            onRetranscribe = { speakerCount, done ->
                scope.launch {
                    try {
                        // On failure the current segments are kept.
                        runCatching { session.api.retranscribeRecording(recording.id, speakerCount) }.getOrNull()
                            ?.let { transcriptSegments = it }
                    } finally {
                        done()
                    }
                }
            },
            onOpenPatient = { target, finish ->
                scope.launch {
                    // On success the recording dialog is closed before the patient dialog opens,
                    // so only one is shown.
                    runCatching { session.api.patient(target.boundPatientId.orEmpty()) }
                        .onSuccess { patient ->
                            selected = null
                            bindingMode = false
                            detail = null
                            impacts = null
                            transcriptSegments = emptyList()
                            recordingPatientDetail = patient
                            finish(null)
                        }
                        .onFailure { error -> finish(error.message) }
                }
            },
            onClosed = {
                selected = null
                bindingMode = false
                detail = null
                impacts = null
                transcriptSegments = emptyList()
                detailInitialSegmentId = null
                detailInitialStartSeconds = null
            }
        )
        // Impacts load once per recording; pending-claim recordings have none yet, and impacts
        // already present, such as after an apply, are not overwritten.
        LaunchedEffect(recording.id) {
            if (isPendingClaimRecording(recording) || impacts != null) return@LaunchedEffect
            impacts = runCatching { session.api.recordingProfileImpacts(recording.id) }.getOrNull()
        }
    }

    recordingPatientDetail?.let { patient ->
        PatientDetailHostDialog(
            session,
            patient,
            patientSourceOptions,
            consultantOwnerOptions,
            salesOwnerOptions,
            doctorOwnerOptions,
            RecordingCreatePatientDefaults(owner, salesOwner, doctorOwner),
            { recordingPatientDetail = null },
            { refresh++ }
        )
    }
}
