/*
 * Builds the Compose recordings screen: a range overview, a state filter, a paged recording list,
 * a detail dialog for claiming and binding, and the per-state cards and text helpers behind them.
 * RecordingsScreen keeps its state in remembered MutableState holders and passes them to the
 * top-level suspend functions loadRecordings and loadRecordingOverview, which write results back
 * into them. Each of these functions takes a token from its own RecordingRequestGate and applies a
 * response only while isCurrent(token) still holds and the range has not changed. Reloads come
 * from a refresh counter, the filter and range keys, an events watcher and a four-second poll that
 * runs while rows are processing. A local placeholder row for a phone recording that is still
 * uploading stays pinned to the list until a server row matches it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.recordedDurationSeconds
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marks ids of local placeholder rows; pendingPhoneRecordingRow builds ids with this same text, so
 * removePrefix in pendingPhoneRecordingHasRemoteReplacement gets the session id back.
 */
const val LOCAL_PENDING_PHONE_RECORDING_PREFIX = "local-phone:"

/**
 * The filter chips in display order; Failed, Voided, Rebinding and RebindFailed have no chip, so
 * those rows show only under whatever filter the server returns them for.
 */
private val recordingVisibleStates = listOf(
    RecordingState.Transcribing,
    RecordingState.PendingClaim,
    RecordingState.Analyzing,
    RecordingState.NoText,
    RecordingState.Archived
)

/**
 * initialRecordingId with its segment and start time opens one recording directly and is reported
 * back through onInitialRecordingConsumed; pendingPhoneSessionId adds a local placeholder row
 * until the server lists the real recording.
 */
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
    // Read once for each pendingPhoneSessionId from the upload store; null when there is no id or
    // when the queue has no phone session with that id.
    val pendingPhoneRecording = remember(pendingPhoneSessionId) {
        pendingPhoneSessionId?.let { sessionId ->
            pendingPhoneRecordingRow(
                queue = RecordingUploadStore(context).read(),
                sessionId = sessionId,
                nowEpochMillis = System.currentTimeMillis()
            )
        }
    }
    // Passed to loadRecordings as its selectedRecording: while it is non-null the placeholder is
    // pinned first under the Transcribing filter, and the load clears it once a server row
    // replaces it.
    val pendingPhoneRowState = remember(pendingPhoneSessionId) { mutableStateOf(pendingPhoneRecording) }
    // Seeded with the placeholder, so the list has a row before the first response; it is
    // remembered without a key, so later pending ids do not reseed it.
    val rowsState = remember { mutableStateOf(pendingPhoneRecording?.let(::listOf).orEmpty()) }
    var rows by rowsState
    val staffState = remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    val staff by staffState
    val recordingCountsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val recordingRangeState = remember { mutableStateOf(RecordingRange.Today) }
    var recordingRange by recordingRangeState
    val recordingOverviewState = remember { mutableStateOf<HopuRecordingOverviewDTO?>(null) }
    var recordingOverview by recordingOverviewState
    val recordingOverviewLoadingState = remember { mutableStateOf(true) }
    val recordingOverviewLoading by recordingOverviewLoadingState
    val recordingOverviewErrorState = remember { mutableStateOf<String?>(null) }
    var recordingOverviewError by recordingOverviewErrorState
    val recordingPageState = remember { mutableIntStateOf(1) }
    var recordingPage by recordingPageState
    val hasMoreRecordingsState = remember { mutableStateOf(false) }
    val hasMoreRecordings by hasMoreRecordingsState
    val isLoadingMoreRecordingsState = remember { mutableStateOf(false) }
    val isLoadingMoreRecordings by isLoadingMoreRecordingsState
    val refreshingState = remember { mutableStateOf(false) }
    // Held across load-more calls: loadRecordings only proceeds with a load-more when
    // compareAndSet moves it from false to true, so only one next-page request runs at a time.
    val loadingMoreGuard = remember { AtomicBoolean(false) }
    var selected by remember { mutableStateOf<HopuRecordingDTO?>(null) }
    var bindingMode by remember { mutableStateOf(false) }
    var showUploadDialog by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<HopuRecordingDTO?>(null) }
    var impacts by remember { mutableStateOf<HopuRecordingProfileImpactsDTO?>(null) }
    var transcriptSegments by remember { mutableStateOf<List<HopuTranscriptSegmentDTO>>(emptyList()) }
    var detailInitialSegmentId by remember { mutableStateOf<String?>(null) }
    var detailInitialStartSeconds by remember { mutableStateOf<Int?>(null) }
    var recordingPatientDetail by remember { mutableStateOf<HopuPatientDTO?>(null) }
    val recordingLoadErrorState = remember { mutableStateOf<String?>(null) }
    var recordingLoadError by recordingLoadErrorState
    val silentRefreshGuard = remember { AtomicBoolean(false) }
    // Separate gates for the list and the overview, so starting an overview request never makes an
    // in-flight list response look stale, and the reverse.
    val recordingListRequestGate = remember { RecordingRequestGate() }
    val recordingOverviewRequestGate = remember { RecordingRequestGate() }
    // Stable keys of the rows that were in the processing filter at the last load;
    // movedRecordingStateFor compares them with the next page to tell whether those recordings
    // moved on.
    val watchedProcessingKeysState = remember { mutableStateOf(emptySet<String>()) }
    // Starts as not loading when a placeholder row exists, so the screen opens on that row rather
    // than on the loading state.
    val loadingState = remember { mutableStateOf(pendingPhoneRecording == null) }
    val loading by loadingState
    // Each increment restarts the LaunchedEffect keyed on it, which reloads page 1 and the
    // overview.
    var refresh by remember { mutableIntStateOf(0) }

    val patientSourceOptions = rememberTenantPatientSourceOptions(session)
    // Consultant choices come from staff whose role text contains the consultation or management
    // word, plus the owners already seen on the listed rows; the result recomputes when either
    // list changes.
    val consultantOwnerOptions = remember(staff, rows) {
        patientOwnerOptions(
            staff.filter { member -> member.role.contains("咨询") || member.role.contains("管理") },
            rows.mapNotNull { recording -> recording.owner }
        )
    }
    // Sales choices: staff whose role text contains the sales, front-desk or management word.
    val salesOwnerOptions = remember(staff) {
        patientOwnerOptions(
            staff.filter { member ->
                member.role.contains("销售") || member.role.contains("前台") || member.role.contains("管理")
            },
            emptyList()
        )
    }
    // Doctor choices: staff whose role text contains the doctor or management word.
    val doctorOwnerOptions = remember(staff) {
        patientOwnerOptions(
            staff.filter { member -> member.role.contains("医生") || member.role.contains("管理") },
            emptyList()
        )
    }

    // The current assignee is the user's ownerKey, else their name, else an empty string; these
    // defaults go into every create-patient form opened from this screen.
    val ownerDefaults = patientCreateOwnerDefaults(
        role = session.user?.role,
        currentAssignee = session.user?.ownerKey ?: session.user?.name ?: ""
    )
    val owner = ownerDefaults.owner
    val salesOwner = ownerDefaults.salesOwner
    val doctorOwner = ownerDefaults.doctorOwner

    // The overview by range (loadRecordingOverview) and the selected state's page (loadRecordings), on
    // the screen's own state; a silent refresh keeps the list and merges the new page into it.
    suspend fun refreshOverview(silent: Boolean = false) = loadRecordingOverview(
        recordingOverviewRequestGate,
        recordingRangeState,
        recordingOverviewLoadingState,
        recordingOverviewErrorState,
        session,
        recordingOverviewState,
        silent,
    )
    // The event stream's and the poll's callbacks outlive a composition, so they read the current filter.
    val currentSelectedState by rememberUpdatedState(selectedState)
    // Reads currentSelectedState rather than selectedState, so a load started from a long-lived
    // callback asks for the filter that is showing now.
    suspend fun loadRecordingPage(page: Int, silent: Boolean = false, loadMore: Boolean = false) = loadRecordings(
        session,
        currentSelectedState,
        page,
        rowsState,
        recordingCountsState,
        staffState,
        loadingState,
        refreshingState,
        watchedProcessingKeysState,
        pendingPhoneRowState,
        recordingPageState,
        hasMoreRecordingsState,
        recordingRangeState,
        onSelectedStateChange,
        loadingMoreGuard,
        refresh = silent,
        loadMore = loadMore,
        error = recordingLoadErrorState,
        onPendingRemoteReady = onPendingPhoneSessionConsumed,
        requestGate = recordingListRequestGate,
    )
    // The overview runs as a child coroutine next to page 1, and coroutineScope waits for both;
    // cancelling the caller cancels both requests.
    suspend fun refreshRecordings(silent: Boolean = false) = coroutineScope {
        launch { refreshOverview(silent) }
        loadRecordingPage(1, silent)
    }
    // Asks for the page after the one loaded, e.g. page 2 loaded asks for 3. The flag is set
    // around the call even when loadRecordings returns at once because another load-more holds the
    // guard.
    suspend fun loadMoreRecordings() {
        isLoadingMoreRecordingsState.value = true
        loadRecordingPage(recordingPage + 1, loadMore = true)
        isLoadingMoreRecordingsState.value = false
    }

    // A change to the counter, the filter or the range cancels the running reload and starts again
    // from page 1.
    LaunchedEffect(refresh, selectedState, recordingRange) {
        recordingPage = 1
        refreshRecordings()
    }
    // One watcher per user and tenant; its callback runs a silent refresh, and a change of user or
    // tenant cancels it and starts a new watcher.
    LaunchedEffect(session.user?.id, session.user?.tenantId) {
        val eventsWatcher = RecordingEventsWatcher(session.api)
        eventsWatcher.watch { refreshRecordings(silent = true) }
    }
    // The second key folds every row's key, state and state time into one string, so the effect
    // restarts whenever any row changes, checks again whether anything is processing and either
    // polls or stops.
    LaunchedEffect(
        selectedState,
        rows.map { recording ->
            "${recording.recordingStableKey()}:${recording.state}:${recording.stateTime}"
        }.joinToString()
    ) {
        // Poll only while something on screen is still being processed.
        if (selectedState.isProcessingRecordingState() || rows.any { it.isProcessingRecording() }) {
            // The loop ends only when the effect is cancelled by a key change or by leaving the
            // composition.
            while (true) {
                // Four seconds between silent refreshes.
                delay(4_000)
                refreshRecordings(silent = true)
            }
        }
    }

    // Clears what the previous recording left behind and then fetches a fresh copy; if the fetch
    // fails, detail stays null and the dialog shows the list's copy.
    val openRecordingDetail: (HopuRecordingDTO, Boolean) -> Unit = { recording, binding ->
        selected = recording
        bindingMode = binding
        impacts = null
        transcriptSegments = emptyList()
        detailInitialSegmentId = null
        detailInitialStartSeconds = null
        scope.launch {
            runCatching { session.api.recording(recording.id) }.getOrNull()?.let { detail = it }
        }
    }

    // Runs again when rows or the filter change. A target that cannot be found leaves the request
    // unconsumed, so a later list update can still open it.
    LaunchedEffect(initialRecordingId, rows, selectedState) {
        val targetId = initialRecordingId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // The target is looked up by id or dbId in the loaded rows first; otherwise it is fetched
        // and kept only if the current user may see it.
        val target = rows.firstOrNull { recording -> recording.id == targetId || recording.dbId == targetId }
            ?: runCatching { session.api.recording(targetId) }.getOrNull()
                ?.takeIf { fetched -> recordingsVisibleToCurrentUser(session, listOf(fetched)).isNotEmpty() }
        if (target != null) {
            openRecordingDetail(target, false)
            // Set after openRecordingDetail because that call resets both values to null.
            detailInitialSegmentId = initialSegmentId
            detailInitialStartSeconds = initialStartSeconds
            onInitialRecordingConsumed()
        }
    }

    // Claims at once only when the recording has a bound patient and its suggested scene or scene
    // matches a known RecordingScene; anything else opens the detail in binding mode so the user
    // picks them.
    val quickConfirmRecording: (HopuRecordingDTO) -> Unit = { recording ->
        val patientId = recording.boundPatientId ?: ""
        val scene = RecordingScene.entries.firstOrNull { entry ->
            entry.apiValue == recording.suggestedScene || entry.apiValue == recording.scene
        }
        if (patientId.isNotBlank() && scene != null) {
            // Success bumps the refresh counter so the list reloads; a failure shows the message
            // above the list.
            scope.launch {
                runCatching { session.api.claimRecording(recording.id, patientId, scene.apiValue) }
                    .onSuccess { refresh++ }
                    .onFailure { error -> recordingLoadError = error.message }
            }
        } else {
            openRecordingDetail(recording, true)
        }
    }

    ScreenList(
        title = "录音管理",
        loading = loading,
        onRefresh = { refresh++ },
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A range change stores the range, clears the old overview and error and resets
                // the page; the effect keyed on recordingRange then reloads both.
                RecordingOverviewHeader(
                    recordingOverview,
                    recordingOverviewLoading,
                    recordingOverviewError,
                    recordingRange,
                    { range ->
                        recordingRange = range
                        recordingOverview = null
                        recordingOverviewError = null
                        recordingPage = 1
                    },
                    { scope.launch { refreshOverview() } }
                )
                // Opens the upload dialog; that dialog's callback bumps the refresh counter.
                HopuCapsuleButton(
                    "录音上传与诊断",
                    Modifier.testTag("recordingList.upload.button"),
                    onClick = { showUploadDialog = true },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip takes weight 1f, so the five chips share the row's width equally.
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
                // Shows the list's load error above the rows; a later full load clears it.
                recordingLoadError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        topContentPadding = EmployeeAlignedScreenListTopPadding
    ) {
        // With no rows the one text item shows loading, then the load error, then the state's
        // empty message, in that order.
        if (rows.isEmpty()) {
            item {
                Text(
                    text = when {
                        loading -> "正在加载…"
                        recordingLoadError != null -> recordingLoadError.orEmpty()
                        else -> "暂无${selectedState.apiValue}录音"
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Keys must be unique within a lazy list, which Compose enforces; loadRecordings removes
        // duplicates by id before rows reach this list.
        itemsIndexed(rows, key = { _, recording -> recording.recordingStableKey() }) { index, recording ->
            RecordingListCard(
                recording = recording,
                onOpen = { openRecordingDetail(recording, false) },
                onQuickConfirm = { quickConfirmRecording(recording) }
            )
            // Only the Archived filter pages on scroll: once the last row is composed and more
            // pages exist, the effect keyed on recordingPage loads the next one. After the page
            // advances the key changes, so if the last row is still on screen the next page
            // follows.
            if (selectedState == RecordingState.Archived && index == rows.lastIndex &&
                hasMoreRecordings
            ) {
                LaunchedEffect(recordingPage) { loadMoreRecordings() }
            }
        }
        // A footer item holds the spinner while a next page loads.
        if (selectedState == RecordingState.Archived && hasMoreRecordings) {
            item {
                if (isLoadingMoreRecordings) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp))
                }
            }
        }
    }

    // Closing the dialog only hides it; a refresh happens through the dialog's own callback.
    if (showUploadDialog) RecordingUploadDialog(session, { refresh++ }) { showUploadDialog = false }

    // The dialog stays while selected is non-null; it shows the fetched detail when there is one
    // and the list copy until then.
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
                    // On success the row is removed at once, the dialog closes and done gets null.
                    // A recording claimed from the pending-claim filter makes the filter switch to
                    // Analyzing before the counter bump reloads.
                    runCatching { session.api.claimRecording(recording.id, patientId, scene.apiValue) }
                        .onSuccess {
                            rows = rows.filterNot { row -> row.id == recording.id }
                            selected = null
                            detail = null
                            bindingMode = false
                            done(null)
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
                    // Creates the patient and then claims the recording for that patient's id; if
                    // either call throws, done gets its message and the dialog stays open.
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
                    // The server's result replaces the impacts shown in the dialog.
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
                    // Detail and segments are fetched one after the other, and a failure of either
                    // is ignored; finally calls done even if the coroutine is cancelled, so the
                    // dialog's busy state always ends.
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
                    // The returned segments replace the transcript; on failure the old segments
                    // stay.
                    try {
                        runCatching { session.api.retranscribeRecording(recording.id, speakerCount) }.getOrNull()
                            ?.let { transcriptSegments = it }
                    } finally {
                        done()
                    }
                }
            },
            onOpenPatient = { target, finish ->
                scope.launch {
                    // An unbound recording asks for the patient with an empty id. On success the
                    // recording dialog closes and the patient dialog below opens in its place.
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
        // Loads impacts once per recording id, skipping pending-claim recordings and impacts that
        // are already loaded; openRecordingDetail resets impacts, so each newly opened recording
        // fetches its own.
        LaunchedEffect(recording.id) {
            if (recording.isPendingClaimRecording() || impacts != null) return@LaunchedEffect
            impacts = runCatching { session.api.recordingProfileImpacts(recording.id) }.getOrNull()
        }
    }

    // The patient dialog's second callback bumps the refresh counter so changes made there reach
    // the list.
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

// Administrators see every recording; other users only see recordings they own.
private fun recordingsVisibleToCurrentUser(session: AppSession, rows: List<HopuRecordingDTO>): List<HopuRecordingDTO> {
    if (session.user?.role == "管理员") return rows
    val owner = session.user?.ownerKey ?: session.user?.name
    // A non-admin with neither ownerKey nor name has no owner, so every row is filtered out.
    return rows.filter { !owner.isNullOrBlank() && it.owner == owner }
}

/**
 * Switches the filter to Archived through the setter unless it is already showing, then puts the
 * recording into the list in place of any row with the same id or the same non-blank dbId and
 * sorts newest first.
 */
internal fun applyReboundRecording(
    originalState: RecordingState?,
    setOriginalState: (RecordingState) -> Unit,
    recordingsState: MutableState<List<HopuRecordingDTO>>,
    recording: HopuRecordingDTO,
) {
    if (originalState != RecordingState.Archived) {
        setOriginalState(RecordingState.Archived)
    }
    recordingsState.value =
        (recordingsState.value
            .filterNot { existing ->
                existing.id == recording.id ||
                    (!recording.dbId.isNullOrBlank() && existing.dbId == recording.dbId)
            } + recording)
            .sortedByDescending { it.recordingSortEpoch() }
}

/**
 * Loads one page for a state and range into the screen's state holders. There are three modes: a
 * full load with a spinner, which also refreshes staff; a silent refresh; and a load-more that
 * merges the next page. Results are written only when the request is still current for its gate
 * and the range has not moved. When the filter is a processing one, it also works out whether
 * watched rows moved to another state and may switch the filter by calling onStateMoved.
 */
private suspend fun loadRecordings(
  session: AppSession,
  state: RecordingState,
  page: Int = 1,
  recordings: MutableState<List<HopuRecordingDTO>>,
  counts: MutableState<Map<String, Int>>,
  staff: MutableState<List<HopuStaffDTO>>,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  watchedKeys: MutableState<Set<String>>,
  selectedRecording: MutableState<HopuRecordingDTO?>,
  currentPage: MutableIntState,
  hasMore: MutableState<Boolean>,
  selectedRange: MutableState<RecordingRange>,
  onStateMoved: (RecordingState) -> Unit,
  loadingMore: AtomicBoolean,
  refresh: Boolean = false,
  loadMore: Boolean = false,
  error: MutableState<String?>,
  onPendingRemoteReady: () -> Unit,
  requestGate: RecordingRequestGate,
) {
  // A second silent refresh is dropped while one is already running.
  if (refresh && refreshing.value) return
  // A silent refresh that supersedes a running load does that load's work, so the list and its spinner still settle.
  val refresh = refresh && !loading.value
  // A load-more that does not win the guard returns at once; the winner releases the guard at the
  // end.
  if (!refresh && loadMore && !loadingMore.compareAndSet(false, true)) return
  val startedState = state
  // Captured now so a response for a range the user has since left can be told apart and dropped.
  val startedRange = selectedRange.value
  val token = requestGate.begin()
  val previousWatched = watchedKeys.value
  // Movement is looked for only under a processing filter and only after an earlier load recorded
  // keys to compare.
  val shouldWatchRefresh = state.isProcessingRecordingState() && previousWatched.isNotEmpty()
  // A silent refresh uses its own flag; a load-more sets no flag; a full load shows the spinner
  // only when no placeholder row is pinned.
  if (refresh) refreshing.value = true
  else if (!loadMore && selectedRecording.value == null) loading.value = true
  // A load-more keeps any error from the last full load or refresh on screen.
  if (!loadMore) error.value = null
  runCatching {
    if (!refresh && !loadMore) {
      // Staff is fetched only on full loads; if that call fails the previous staff list is kept
      // and the page request still runs.
      staff.value = runCatching { session.api.staff() }.getOrElse { staff.value }
    }
    // Ten rows per page, for the range captured when this load started.
    session.api.recordingPage(state = state, page = page, pageSize = 10, range = startedRange)
  }
    .onSuccess { response ->
      // Ignore responses superseded by a newer request or a changed range.
      if (requestGate.isCurrent(token) && startedState == state && startedRange == selectedRange.value) {
        // Rows the current user may not see are dropped before sorting newest first.
        val sorted = recordingsVisibleToCurrentUser(session, response.items)
            .sortedByDescending { it.recordingSortEpoch() }
        // The placeholder goes away as soon as any row in this page matches it;
        // onPendingRemoteReady is called at the end, after the list is written.
        val pendingRemoteReady = selectedRecording.value?.let { local ->
          sorted.any { remote -> pendingPhoneRecordingHasRemoteReplacement(local, remote) }
        } == true
        if (pendingRemoteReady) {
          selectedRecording.value = null
        }
        // The placeholder is pinned only under the Transcribing filter; under other filters it is
        // kept but not shown.
        val selectedForState = selectedRecording.value
          ?.takeIf { state == RecordingState.Transcribing }
        // On load-more, existing entries come first, so for duplicate ids distinctBy keeps the copy
        // already shown. A silent refresh of a list that later pages extended keeps those rows, but
        // its fresh copies come first; otherwise the fresh page replaces the list.
        val keepLaterPages = refresh && currentPage.value > 1
        val pageItems = if (loadMore) {
          (recordings.value + sorted).distinctBy { it.id }.sortedByDescending { it.recordingSortEpoch() }
        } else if (keepLaterPages) {
          (sorted + recordings.value).distinctBy { it.id }.sortedByDescending { it.recordingSortEpoch() }
        } else sorted
        // The pinned placeholder comes first, and any row with its id is taken out of the page so
        // it does not appear twice.
        val items = listOfNotNull(selectedForState) + pageItems.filterNot { it.id == selectedForState?.id }
        if (recordings.value != items) recordings.value = items
        counts.value = response.counts
        if (!keepLaterPages) {
          currentPage.value = response.page
          // e.g. page 2 of size 10 with total 25 gives 20 < 25, so more pages exist; page 3 gives
          // 30, so paging stops.
          hasMore.value = response.page * response.pageSize < response.total
        }
        // Works out whether the watched rows moved to a new state or the current processing filter
        // emptied out.
        val moved = if (shouldWatchRefresh) {
          movedRecordingStateFor(previousWatched, items, response.counts, state)
        } else null
        // Following a move switches the filter and clears the keys, since the new filter's first
        // load records its own; otherwise the keys of rows in the current state are kept for the
        // next comparison.
        if (shouldAutoFollowRecordingState(state, moved)) {
          moved?.let(onStateMoved)
          watchedKeys.value = emptySet()
        } else {
          watchedKeys.value = if (state.isProcessingRecordingState()) recordingStableKeys(items, state) else emptySet()
        }
        if (pendingRemoteReady) onPendingRemoteReady()
      }
    }
    .onFailure {
      // Load-more failures and results for a stale request or range show nothing. A full load with
      // no placeholder row clears the list; a silent refresh keeps it.
      if (requestGate.isCurrent(token) && startedState == state && startedRange == selectedRange.value && !loadMore) {
        error.value = "录音数据加载失败，已保留当前列表"
        if (!refresh && selectedRecording.value == null) recordings.value = emptyList()
      }
    }
  // Only the current full load clears the spinner, so an older response cannot hide the spinner of
  // a newer request.
  if (refresh) refreshing.value = false
  else if (loadMore) loadingMore.set(false)
  else if (requestGate.isCurrent(token)) loading.value = false
}

/**
 * Loads the overview for the range showing now. It shows the spinner and clears the error unless
 * silent, and writes a result or error only while its gate token is current and the range is
 * unchanged.
 */
private suspend fun loadRecordingOverview(
    gate: RecordingRequestGate,
    recordingRange: MutableState<RecordingRange>,
    recordingOverviewLoading: MutableState<Boolean>,
    recordingOverviewError: MutableState<String?>,
    session: AppSession,
    recordingOverview: MutableState<HopuRecordingOverviewDTO?>,
    silent: Boolean = false,
) {
    // Captured now and compared again after the call, so a range switched mid-request drops the
    // result.
    val appliedRange = currentRecordingRange(recordingRange)
    val token = gate.begin()
    // A silent refresh that supersedes a running load does that load's work, spinner included.
    val silent = silent && !recordingOverviewLoading.value
    if (!silent) {
        setRecordingOverviewLoading(recordingOverviewLoading, true)
        setRecordingOverviewError(recordingOverviewError, null)
    }
    runCatching {
        session.api.recordingOverview(range = appliedRange)
    }.onSuccess { stats ->
        if (gate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
            setRecordingOverview(recordingOverview, stats)
            setRecordingOverviewError(recordingOverviewError, null)
        }
    }.onFailure {
        // A cancelled request shows no error; it was cancelled, not failed.
        if (it !is CancellationException && gate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
            setRecordingOverviewError(recordingOverviewError, "统计加载失败")
        }
    }
    // Only the current request for the same range clears the spinner; a superseded one leaves it
    // to the newer request.
    if (!silent && gate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
        setRecordingOverviewLoading(recordingOverviewLoading, false)
    }
}

/**
 * Formats seconds for the overview. Negatives count as 0, which gives the zero text. With hours
 * the seconds are dropped: 3725 gives 1 hour 2 minutes and 3600 gives 1 hour. 125 gives 2 minutes
 * 5 seconds, and 45 gives seconds only.
 */
fun recordingOverviewDurationText(seconds: Int): String {
    val value = seconds.coerceAtLeast(0)
    if (value == 0) return "0秒"
    val hours = value / 3600
    val minutes = (value % 3600) / 60
    val rest = value % 60
    return when {
        hours > 0 -> "${hours}小时${if (minutes > 0) "${minutes}分" else ""}"
        minutes > 0 -> "${minutes}分${if (rest > 0) "${rest}秒" else ""}"
        else -> "${rest}秒"
    }
}

// Recording overview header: title, range selector, metric row and error row.
@Composable
private fun RecordingOverviewHeader(
    overview: HopuRecordingOverviewDTO?,
    loading: Boolean,
    error: String?,
    selectedRange: RecordingRange,
    onRangeChange: (RecordingRange) -> Unit,
    onRetry: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The overview's scope label, when present, is added to the title after a separator.
        Text(
            text = "录音概览" + (overview?.scopeLabel?.let { " · $it" }.orEmpty()),
            modifier = Modifier.testTag("recordingList.overview.title"),
            color = hopuInk,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().height(36.dp).background(Color(0xFFF7F1EB), RoundedCornerShape(11.dp)).padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One segment per RecordingRange entry, in declaration order and of equal width; the
            // selected one is white with a shadow.
            RecordingRange.entries.forEach { range ->
                val selected = selectedRange == range
                Surface(
                    onClick = { onRangeChange(range) },
                    modifier = Modifier.weight(1f).height(32.dp)
                        .then(if (selected) Modifier.shadow(4.dp, RoundedCornerShape(9.dp)) else Modifier)
                        .testTag("recordingList.range." + range.apiValue + ".button"),
                    shape = RoundedCornerShape(9.dp),
                    color = if (selected) Color.White else Color.Transparent,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            range.label,
                            color = if (selected) hopuPrimary else Color(0xFF6E5E54),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, Color(0xFFECDFD0)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(76.dp).padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each metric shows a dash until an overview has loaded, and
                // RecordingOverviewMetric also shows a dash while loading.
                RecordingOverviewMetric("录音数量", overview?.let { "${it.count}条" } ?: "—", loading, "recordingList.overview.count.value", Modifier.weight(1f))
                Box(
                    modifier = Modifier.width(1.dp).height(36.dp).background(hopuInk.copy(alpha = 0.14f)),
                )
                RecordingOverviewMetric("平均时长", overview?.let { recordingOverviewDurationText(it.averageDurationSeconds) } ?: "—", loading, "recordingList.overview.average.value", Modifier.weight(1f))
                Box(
                    modifier = Modifier.width(1.dp).height(36.dp).background(hopuInk.copy(alpha = 0.14f)),
                )
                RecordingOverviewMetric("总时长", overview?.let { recordingOverviewDurationText(it.totalDurationSeconds) } ?: "—", loading, "recordingList.overview.total.value", Modifier.weight(1f))
            }
        }
        // The retry button calls onRetry, which on this screen runs a non-silent overview reload.
        error?.let { message ->
            Row(
                modifier = Modifier.fillMaxWidth().background(hopuDanger.copy(alpha = 0.07f), RoundedCornerShape(10.dp)).padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(message, modifier = Modifier.weight(1f), color = hopuDanger, style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = onRetry, modifier = Modifier.testTag("recordingList.overview.retry.button")) {
                    Text("重试")
                }
            }
        }
    }
}

@Composable
private fun RecordingOverviewMetric(label: String, value: String, loading: Boolean, identifier: String, modifier: Modifier = Modifier) {
    // While loading, the dash hides a value left over from before.
    val resolvedValue = if (loading) "—" else value
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color(0xFF9A8C80), style = MaterialTheme.typography.labelSmall)
        Text(resolvedValue, color = hopuInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.testTag(identifier))
    }
}

/**
 * An empty-list placeholder: a when over every RecordingState with no else, so a new state will
 * not compile until it gets an icon here. Its text is the loading message, else the load error,
 * else the state's empty text.
 */
@Composable
fun RecordingEmptyState(state: RecordingState, loading: Boolean, loadError: String?) {
    val icon = if (loading) IosSymbols.Refresh else when (state) {
        RecordingState.Transcribing -> IosSymbols.GraphicEq
        RecordingState.Analyzing -> IosSymbols.AutoAwesome
        RecordingState.PendingClaim -> IosSymbols.PersonOff
        RecordingState.NoText -> IosSymbols.GraphicEq
        RecordingState.Archived -> IosSymbols.CheckmarkCircle
        RecordingState.Failed, RecordingState.Voided -> IosSymbols.Warning
        RecordingState.Rebinding -> IosSymbols.Sync
        RecordingState.RebindFailed -> IosSymbols.Warning
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 50.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HopuIcon(icon, null, Modifier.size(32.dp), hopuIosTertiaryLabel)
        val text = if (loading) "正在加载录音" else loadError ?: state.recordingEmptyText()
        Text(text, color = Color.Black, style = hopuFontSubheadline, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun RecordingCard(
    dto: HopuRecordingDTO,
    onQuickConfirm: () -> Unit,
    onClaim: () -> Unit,
    onOpenDetail: () -> Unit,
) {
    // Matched on the raw API value; the lowercased enum name becomes the key that
    // ProcessingRecordingCard puts in its test tag, e.g. Transcribing gives "transcribing".
    val parsedState = RecordingState.entries.find { it.apiValue == dto.state }
    // Falls back to the raw API value (or "unknown") when the state is not a known one.
    val state = parsedState?.name?.lowercase() ?: (dto.state.ifBlank { "unknown" })
    val previousState = dto.state
    // Chooses the card by raw state: processing, no-text, failed and pending-claim each have their
    // own card, and archived, rebind, voided and unknown states all use the archived card.
    when {
        previousState == RecordingState.Transcribing.apiValue || previousState == RecordingState.Analyzing.apiValue -> {
            ProcessingRecordingCard(dto, state, onOpenDetail)
        }
        previousState == RecordingState.NoText.apiValue -> {
            NoTextRecordingCard(dto, onOpenDetail)
        }
        previousState == RecordingState.Failed.apiValue -> {
            FailedRecordingCard(dto, onOpenDetail)
        }
        previousState == RecordingState.PendingClaim.apiValue -> {
            PendingClaimBlock(dto, onQuickConfirm, onClaim, onOpenDetail)
        }
        previousState == RecordingState.Archived.apiValue || previousState == RecordingState.Rebinding.apiValue ||
            previousState == RecordingState.RebindFailed.apiValue || previousState == RecordingState.Voided.apiValue -> {
            ArchivedRecordingCard(dto, onOpenDetail)
        }
        else -> {
            ArchivedRecordingCard(dto, onOpenDetail)
        }
    }
}

// Card shown when a recording failed to process: its title, summary, duration and time.
@Composable
private fun FailedRecordingCard(dto: HopuRecordingDTO, onOpenDetail: () -> Unit) {
    // The test tag embeds dto.recordingAccessibilityKey(), so any test that finds this card depends
    // on that key's format.
    CardRow(
        onClick = onOpenDetail,
        modifier = Modifier.testTag("recordingCard.failed.${dto.recordingAccessibilityKey()}.button")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HopuIcon(IosSymbols.Warning, null, modifier = Modifier.size(30.dp), tint = Color(0xFFF59E0B))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("处理失败", fontWeight = FontWeight.SemiBold)
                // The server summary when it is not blank, else the source text with the
                // incomplete-transcription note.
                Text(
                    dto.summary?.takeIf { it.isNotBlank() } ?: "${dto.recordingSourceText()} · 转写未完成",
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    dto.recordingDurationText(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
                // The state time shows only when it is not blank.
                dto.stateTime?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
                }
            }
        }
    }
}

/**
 * Card for a recording whose transcription yielded no text: patient, scene, duration and state
 * time.
 */
@Composable
private fun NoTextRecordingCard(
    dto: HopuRecordingDTO,
    onOpenDetail: () -> Unit
) {
    CardRow(
        onOpenDetail,
        Modifier.testTag("recordingCard.notext.${dto.recordingAccessibilityKey()}.button")
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HopuIcon(IosSymbols.GraphicEq, null, Modifier.size(30.dp), hopuWarmGray)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        noTextRecordingPatientName(dto),
                        fontWeight = FontWeight.Bold,
                        color = hopuInk,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        noTextRecordingSceneText(dto),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF9A8C80),
                        maxLines = 1
                    )
                }
                Text(
                    "无文字",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 1
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
                Text(
                    dto.recordingDurationText(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary
                )
                dto.stateTime?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
                }
            }
        }
    }
}

/**
 * Trimmed bound patient name, else trimmed matched name, else the unbound-patient text.
 */
private fun noTextRecordingPatientName(dto: HopuRecordingDTO): String =
    dto.boundPatientName?.trim()?.takeIf { it.isNotEmpty() }
        ?: dto.matchedPatientName?.trim()?.takeIf { it.isNotEmpty() }
        ?: "未绑定患者"

/**
 * The scene, or else the suggested scene, without its phase code; the placeholder text shows when
 * the result is empty.
 */
private fun noTextRecordingSceneText(dto: HopuRecordingDTO): String =
    recordingHistoryDisplayName(dto.scene ?: dto.suggestedScene).ifEmpty { "未标记场景" }

// Card for an archived recording: patient, scene, source, summary, duration, archive time
// and rebind state. Clicking it opens the recording detail.
@Composable
private fun ArchivedRecordingCard(
    dto: HopuRecordingDTO,
    onOpenDetail: () -> Unit
) {
    Card(
        onClick = onOpenDetail,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, Color(0xFFECDFD0)),
        modifier = Modifier.testTag("recordingCard.archived.${dto.recordingAccessibilityKey()}.button")
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The same name fallback as noTextRecordingPatientName, but only checked for
                    // blankness and not trimmed.
                    Text(
                        dto.boundPatientName?.takeIf { it.isNotBlank() }
                            ?: dto.matchedPatientName?.takeIf { it.isNotBlank() }
                            ?: "未绑定患者",
                        color = hopuInk,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Only the scene is shown here; unlike the no-text card, there is no fallback
                    // to the suggested scene.
                    dto.scene?.takeIf { it.isNotBlank() }?.let { scene ->
                        Text(
                            recordingHistoryDisplayName(scene),
                            color = Color(0xFF9A8C80),
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                RecordingSourceChip(dto)
            }
            // Trimmed summary, else trimmed summary preview, else the no-summary placeholder.
            Text(
                dto.summary?.trim().takeUnless { it.isNullOrEmpty() }
                    ?: dto.summaryPreview?.trim().takeUnless { it.isNullOrEmpty() }
                    ?: "暂无 AI 摘要",
                color = Color(0xFF6E5E54),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HopuIcon(IosSymbols.GraphicEq, null, Modifier.size(12.dp), hopuPrimary)
                Text(
                    dto.recordingDurationText(),
                    color = hopuInk,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    dto.recordingArchivedDateTimeText(),
                    color = Color(0xFF9A8C80),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.weight(1f))
                // The badge only appears for the two rebind states; other archived-card states end
                // the row with the spacer.
                if (dto.state == RecordingState.Rebinding.apiValue || dto.state == RecordingState.RebindFailed.apiValue) {
                    RecordingRebindBadge(dto)
                }
            }
        }
    }
}

/**
 * A non-blank server duration string is used as it is; otherwise seconds are formatted, e.g. 75
 * gives "01:15" and 3725 gives "01:02:05". With no seconds the result is "00:00".
 */
internal fun HopuRecordingDTO.recordingDurationText(): String {
    duration?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val seconds = durationSeconds ?: return "00:00"
    return if (seconds >= 3600) {
        "%02d:%02d:%02d".format(seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}

// First non-blank timestamp in order of preference, or "-" when none is set.
private fun HopuRecordingDTO.recordingArchivedDateTimeText(): String =
    listOf(archivedAt, stateTime, recordedAt, createdAt)
        .firstOrNull { !it.isNullOrBlank() }
        ?: "-"

@Composable
fun RecordingSourceChip(recording: HopuRecordingDTO) {
    // Whether a chip counts as phone follows the text from recordingSourceText, so a server source
    // with different wording gets the device colours and mic icon.
    val text = recording.recordingSourceText()
    val isPhoneRecording = text == "手机录音"
    val tint = if (isPhoneRecording) hopuPrimary else Color(0xFF0E7D6B)
    Surface(
        modifier = Modifier.testTag("recordingCard.source.${recording.recordingStableKey()}"),
        shape = RoundedCornerShape(50),
        color = if (isPhoneRecording) hopuPrimary.copy(alpha = 0.09f) else Color(0xFFE3F4F0),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HopuIcon(
                imageVector = if (isPhoneRecording) IosSymbols.Smartphone else IosSymbols.Mic,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = tint,
            )
            Text(
                text = text,
                color = tint,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun RecordingRebindBadge(dto: HopuRecordingDTO) {
    // A when used as a statement: states other than the two rebind ones draw nothing.
    when (dto.state) {
        RecordingState.Rebinding.apiValue -> {
            Surface(
                modifier = Modifier.testTag("recordingCard.rebind.status.${dto.recordingStableKey()}"),
                shape = RoundedCornerShape(50),
                color = hopuPrimary.copy(alpha = 0.10f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.8.dp)
                    Text(
                        text = "绑定中",
                        color = hopuPrimary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        RecordingState.RebindFailed.apiValue -> {
            Surface(
                modifier = Modifier.testTag("recordingCard.rebind.retry.${dto.recordingStableKey()}"),
                shape = RoundedCornerShape(50),
                color = Color(0xFFE67E22),
            ) {
                Text(
                    text = "查看详情 / 重新关联设备",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(0xFF9A5A00),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Epoch seconds of the row's most relevant time; each pattern is tried as a date-time first, then as a plain date.
private fun HopuRecordingDTO.recordingSortEpoch(): Long {
    // The state time comes first, so a row that changes state sorts by when it changed; with no
    // time at all the text is empty and the result is 0.
    val text = (stateTime ?: recordedAt ?: archivedAt ?: createdAt ?: "").trim()
    // The "just now" text that pendingPhoneRecordingRow writes for an unstopped session sorts as
    // the current second.
    if (text == "刚刚") return System.currentTimeMillis() / 1000
    val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
    // forEach and runCatching are inline, so each return leaves recordingSortEpoch with the first
    // pattern that parses; for the date-only pattern the date-time parse fails and the date parse
    // gives the start of that day.
    formats.forEach { pattern ->
        runCatching {
            val formatter = DateTimeFormatter.ofPattern(pattern)
            return LocalDateTime.parse(text, formatter).atZone(ZoneId.systemDefault()).toEpochSecond()
        }.onFailure {
            runCatching {
                val formatter = DateTimeFormatter.ofPattern(pattern)
                return LocalDate.parse(text, formatter).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
            }
        }
    }
    // Month-day text with hour, minute and optional seconds takes the current year and seconds of
    // 0 when absent; a month or day out of range makes LocalDateTime.of throw, and nothing here
    // catches it.
    val match = Regex("""^(\d{1,2})\s*月\s*(\d{1,2})日\s+(\d{1,2}):(\d{2})(?::(\d{2}))?$""").matchEntire(text)
    if (match != null) {
        val month = match.groupValues[1].toInt()
        val day = match.groupValues[2].toInt()
        val hour = match.groupValues[3].toInt()
        val minute = match.groupValues[4].toInt()
        val second = match.groupValues[5].ifBlank { "0" }.toInt()
        val now = LocalDate.now()
        val local = LocalDateTime.of(now.year, month, day, hour, minute, second)
        return local.atZone(ZoneId.systemDefault()).toEpochSecond()
    }
    // Unreadable text sorts as 0, so such rows end up last when sorted newest first.
    return 0L
}

/**
 * A null state means all states: the sum of the counts, or the fallback when that sum is 0.
 * Otherwise the count is looked up by API value, then by enum name, then the fallback.
 */
private fun RecordingState?.recordingCount(counts: Map<String, Int>, fallbackTotal: Int): Int {
    if (this == null) return counts.values.sum().takeIf { it > 0 } ?: fallbackTotal
    return counts[apiValue] ?: counts[name] ?: fallbackTotal
}

/**
 * The states that keep the screen polling and the watched-key logic running.
 */
private fun RecordingState?.isProcessingRecordingState(): Boolean =
    this in setOf(RecordingState.Transcribing, RecordingState.Analyzing, RecordingState.Rebinding)

private fun RecordingState?.recordingEmptyText(): String =
    if (this == null) "暂无录音" else "暂无${apiValue}的录音"

/**
 * The same three states as isProcessingRecordingState, checked on the row's raw API value.
 */
fun HopuRecordingDTO.isProcessingRecording(): Boolean =
    state in setOf(RecordingState.Transcribing.apiValue, RecordingState.Analyzing.apiValue, RecordingState.Rebinding.apiValue)

fun HopuRecordingDTO.isPendingClaimRecording(): Boolean =
    state == RecordingState.PendingClaim.apiValue

fun HopuRecordingDTO.recordingStateText(): String =
    state?.takeIf { it.isNotBlank() } ?: "未知状态"

/**
 * With no source text, a row that has an audio URL counts as a phone recording and one without
 * counts as a device recording.
 */
fun HopuRecordingDTO.recordingSourceText(): String =
    source?.trim().orEmpty().ifBlank {
        if (audioUrl.isNullOrBlank()) "录音设备" else "手机录音"
    }

/**
 * The processing card's second line; the Analyzing case joins source, patient name, scene and the
 * extracting note, skipping blank parts.
 */
private fun HopuRecordingDTO.recordingListSummary(): String {
    val sourceText = recordingSourceText()
    return when (state) {
        RecordingState.Transcribing.apiValue -> "$sourceText · 正在转写文字"
        RecordingState.Analyzing.apiValue -> listOf(
            sourceText,
            boundPatientName.orEmpty(),
            recordingHistoryDisplayName(scene ?: suggestedScene),
            "正在提取画像",
        )
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        RecordingState.Failed.apiValue -> summary?.takeIf { it.isNotBlank() }
            ?: "$sourceText · 转写未完成"
        RecordingState.NoText.apiValue -> "无文字"
        RecordingState.Rebinding.apiValue -> "$sourceText · 正在更正绑定并重新分析"
        RecordingState.RebindFailed.apiValue -> "$sourceText · 更正绑定失败，点开重试"
        else -> "$sourceText · ${recordingStateText()}"
    }
}

// Builds a local placeholder row for a phone recording session that has not been replaced by a server row yet.
fun pendingPhoneRecordingRow(
    queue: ReliableRecordingQueue,
    sessionId: String,
    nowEpochMillis: Long,
): HopuRecordingDTO? {
    // Only a phone session with exactly this id counts; anything else gives no row.
    val session = queue.sessions.firstOrNull { item ->
        item.id == sessionId && item.kind == ReliableRecordingKind.PHONE
    } ?: return null
    // At least one second, so the row never shows a zero duration while the recording is new.
    val durationSeconds = queue.recordedDurationSeconds(session, nowEpochMillis).coerceAtLeast(1)
    // The session's blocking reason wins; otherwise the first upload error of a blocked segment of
    // this session is used, and a null result means the upload is still going.
    val uploadError = session.completionBlockedReason?.takeIf { it.isNotBlank() }
        ?: queue.segments
            .firstOrNull { segment ->
                segment.sessionId == session.id &&
                    segment.uploadBlocked &&
                    !segment.uploadError.isNullOrBlank()
            }
            ?.uploadError
    val localId = "local-phone:${session.id}"
    // An upload error turns the placeholder into a failed row whose summary is that error;
    // otherwise it shows as transcribing.
    val state = if (uploadError == null) {
        RecordingState.Transcribing
    } else {
        RecordingState.Failed
    }
    return HopuRecordingDTO(
        id = localId,
        state = state.apiValue,
        stateTime = session.stoppedAt ?: "刚刚",
        recordedAt = session.startedAt,
        durationSeconds = durationSeconds,
        source = "手机录音",
        boundPatientId = session.patientId,
        boundPatientName = session.patientName,
        scene = session.scene,
        summary = uploadError ?: "录音已停止，正在上传并转写文字。",
        suggestedScene = session.scene,
    )
}

/**
 * True when a server row stands for the local placeholder: either the server row's id or dbId
 * equals the session id, or both share a non-blank patient and scene and their times are at most
 * 120 seconds apart.
 */
fun pendingPhoneRecordingHasRemoteReplacement(
    local: HopuRecordingDTO,
    remote: HopuRecordingDTO,
): Boolean {
    val sessionId = local.id.removePrefix(LOCAL_PENDING_PHONE_RECORDING_PREFIX)
    // The ids differ only when the prefix was present, so only a real placeholder id is compared
    // as a session id.
    if (sessionId != local.id && (remote.id == sessionId || remote.dbId == sessionId)) {
        return true
    }
    val samePatient = !local.boundPatientId.isNullOrBlank() &&
        local.boundPatientId == remote.boundPatientId
    val sameScene = !local.scene.isNullOrBlank() && local.scene == remote.scene
    // stateTime is cleared so the recording times are compared and not the placeholder's "just
    // now"; e.g. 10:00:00 against 10:01:30 is 90 seconds and matches.
    val localEpoch = local.copy(stateTime = null).recordingSortEpoch()
    val remoteEpoch = remote.copy(stateTime = null).recordingSortEpoch()
    return samePatient &&
        sameScene &&
        localEpoch > 0L &&
        remoteEpoch > 0L &&
        abs(localEpoch - remoteEpoch) <= 120L
}

/**
 * id, else dbId, else source, recording time and duration joined with "|", e.g. a phone recording
 * of 75 seconds gives its source text, its time and "75".
 */
private fun HopuRecordingDTO.recordingStableKey(): String =
    id.ifBlank { dbId.orEmpty() }
        .ifBlank { listOfNotNull(source, recordedAt, durationSeconds?.toString()).joinToString("|") }

/**
 * Used in test tags: id, else dbId, else the bound patient name, else "local".
 */
private fun HopuRecordingDTO.recordingAccessibilityKey(): String =
    id.ifBlank { dbId.orEmpty() }
        .ifBlank { boundPatientName?.takeIf { it.isNotBlank() } ?: "local" }

/**
 * Keys of only those rows whose raw state equals the given state, so rows of other states in the
 * list are not watched.
 */
private fun recordingStableKeys(rows: List<HopuRecordingDTO>, state: RecordingState?): Set<String> =
    rows
        .filter { it.state == state?.apiValue }
        .mapTo(mutableSetOf()) { row -> row.recordingStableKey() }

/**
 * First, any watched row found in a new state picks that state, checked in the order no text,
 * archived, pending claim, analysing, transcribing. Otherwise, if the processing filter's count is
 * 0 (a missing count counts as 0), the first other state with rows, in the second order, is
 * chosen. E.g. counts for analysing 0 and pending claim 2 give pending claim.
 */
private fun movedRecordingStateFor(
    watchedKeys: Set<String>,
    rows: List<HopuRecordingDTO>,
    counts: Map<String, Int>,
    currentState: RecordingState,
): RecordingState? {
    val rowsByKey = rows.associateBy { it.recordingStableKey() }
    val directTarget = listOf(
        RecordingState.NoText,
        RecordingState.Archived,
        RecordingState.PendingClaim,
        RecordingState.Analyzing,
        RecordingState.Transcribing,
    ).firstOrNull { target ->
        watchedKeys.any { key -> rowsByKey[key]?.state == target.apiValue }
    }
    if (directTarget != null) return directTarget
    if (!currentState.isProcessingRecordingState() || currentState.recordingCount(counts, fallbackTotal = 0) != 0) return null

    return listOf(
        RecordingState.Analyzing,
        RecordingState.PendingClaim,
        RecordingState.NoText,
        RecordingState.Archived,
    ).firstOrNull { target ->
        target != currentState && target.recordingCount(counts, fallbackTotal = 0) > 0
    }
}

/**
 * Follows only a real move to another state and never into Archived, e.g. a move to Archived
 * leaves the filter where it is.
 */
fun shouldAutoFollowRecordingState(
    currentState: RecordingState?,
    movedState: RecordingState?,
): Boolean =
    movedState != null &&
        movedState != currentState &&
        movedState != RecordingState.Archived

/**
 * The stage text of the matching known scene, or the to-be-confirmed text for an unknown or null
 * scene.
 */
private fun recordingSuggestedSceneStage(scene: String?): String =
    RecordingScene.entries.firstOrNull { it.apiValue == scene }
        ?.stageDisplay() ?: "待确认阶段"

/**
 * Each text is a phase code, then patientStageValue, a separator and patientSubstatusValue for the
 * same scene; these three whens have no else, so a new scene must be added to all of them.
 */
fun RecordingScene.stageDisplay(): String = when (this) {
    RecordingScene.VoiceCall -> "P1 线索触达 · 语音沟通中"
    RecordingScene.InitialExam -> "P2 到院接诊 · 检查中"
    RecordingScene.Consultation -> "P2 到院接诊 · 面诊中"
    RecordingScene.LostFollowup -> "P3 未成交跟进 · 回访中"
    RecordingScene.Treatment -> "P5 治疗履约 · 治疗中"
    RecordingScene.VisitTreatment -> "P5 治疗履约 · 治疗中"
    RecordingScene.PostOpFollowup -> "P6 结果维护 · 术后回访"
    RecordingScene.VisitConsultation -> "P2 到院接诊 · 方案沟通"
}

/**
 * The stage part of stageDisplay without the phase code; several scenes share a stage.
 */
fun RecordingScene.patientStageValue(): String = when (this) {
    RecordingScene.VoiceCall -> "线索触达"
    RecordingScene.InitialExam -> "到院接诊"
    RecordingScene.Consultation -> "到院接诊"
    RecordingScene.LostFollowup -> "未成交跟进"
    RecordingScene.Treatment -> "治疗履约"
    RecordingScene.PostOpFollowup -> "结果维护"
    RecordingScene.VisitConsultation -> "到院接诊"
    RecordingScene.VisitTreatment -> "治疗履约"
}

/**
 * The substatus part of stageDisplay.
 */
fun RecordingScene.patientSubstatusValue(): String = when (this) {
    RecordingScene.VoiceCall -> "语音沟通中"
    RecordingScene.InitialExam -> "检查中"
    RecordingScene.Consultation -> "面诊中"
    RecordingScene.LostFollowup -> "回访中"
    RecordingScene.Treatment -> "治疗中"
    RecordingScene.PostOpFollowup -> "术后回访"
    RecordingScene.VisitConsultation -> "方案沟通"
    RecordingScene.VisitTreatment -> "治疗中"
}

/**
 * Field labels per scene; Treatment and VisitTreatment share one list.
 */
fun RecordingScene.templateFields(): List<String> = when (this) {
    RecordingScene.VoiceCall -> listOf("意向项目", "主诉/需求", "预算/价格敏感度", "核心顾虑", "到院意愿", "邀约结果", "下一步动作")
    RecordingScene.InitialExam -> listOf("主诉", "涉及牙位", "检查发现", "初步判断", "风险/疼痛点", "建议进一步检查", "下一步动作")
    RecordingScene.Consultation -> listOf("项目", "真实需求", "推荐方案", "报价/金额", "价格反应", "主要顾虑/异议", "决策人", "成交可能", "下一步承诺")
    RecordingScene.LostFollowup -> listOf("未成交原因", "当前顾虑", "价格/竞品反馈", "需求变化", "二次邀约意愿", "挽回策略", "下一步动作")
    RecordingScene.Treatment, RecordingScene.VisitTreatment -> listOf("诊疗内容", "治疗进度", "医嘱", "不适/风险反馈", "患者配合度", "下一步动作")
    RecordingScene.PostOpFollowup -> listOf("术后恢复情况", "不适/并发症", "医嘱执行", "满意度", "复诊/维护安排", "复购/转介绍机会", "下一步动作")
    RecordingScene.VisitConsultation -> listOf("全口问题讲解", "价格顾虑", "家属决策情况", "成交意向", "方案偏好", "下次跟进时间")
}

/**
 * One text per scene; the two Visit scenes' texts add that the patient stage is not advanced
 * automatically.
 */
fun RecordingScene.captureFocus(): String = when (this) {
    RecordingScene.VoiceCall -> "采集需求、预算顾虑、到院意愿和下一步邀约。"
    RecordingScene.InitialExam -> "采集主诉、检查发现、风险疼痛点和后续检查建议。"
    RecordingScene.Consultation -> "采集方案报价、异议顾虑、决策人和成交可能。"
    RecordingScene.LostFollowup -> "采集未成交原因、当前顾虑、竞品反馈和挽回动作。"
    RecordingScene.Treatment -> "采集治疗进度、医嘱、不适风险和患者配合度。"
    RecordingScene.VisitTreatment -> "采集诊疗中治疗进展、不适反馈、医嘱和患者配合度，不自动推进患者阶段。"
    RecordingScene.PostOpFollowup -> "采集恢复情况、满意度、维护复诊和转介绍机会。"
    RecordingScene.VisitConsultation -> "采集全口问题讲解、价格顾虑、家属决策和下一步沟通安排，不自动推进患者阶段。"
}

// Card for a recording that is still being transcribed or analysed.
@Composable
private fun ProcessingRecordingCard(
    dto: HopuRecordingDTO,
    stateKey: String,
    onOpenDetail: () -> Unit,
) {
    // The test tag carries the lowercased state key from RecordingCard, so transcribing and
    // analysing cards get different tags.
    CardRow(
        onClick = onOpenDetail,
        modifier = Modifier
            .testTag("recordingCard.$stateKey.${dto.recordingAccessibilityKey()}.button"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Any state other than transcribing shows the analysing label.
                Text(
                    text = if (dto.state == RecordingState.Transcribing.apiValue) "转写中…" else "分析中…",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = dto.recordingListSummary(),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = dto.recordingDurationText(),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                dto.stateTime
                    ?.takeIf(String::isNotBlank)
                    ?.let { stateTime ->
                        Text(
                            text = stateTime,
                            color = hopuWarmGray,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
            }
        }
    }
}

// Card for a recording that still waits to be claimed, with quick-confirm, claim and detail actions.
@Composable
private fun PendingClaimBlock(dto: HopuRecordingDTO, onQuickConfirm: () -> Unit, onClaim: () -> Unit, onOpenDetail: () -> Unit) {
    val key = dto.recordingAccessibilityKey()
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, hopuDanger.copy(alpha = 0.16f)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(topStart = 16.dp, bottomEnd = 12.dp), color = hopuDanger) {
                    Text(
                        "待认领",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The keyword-matched patient name when there is one, else the
                // no-patient-recognized text.
                Text(
                    dto.matchedPatientName?.takeIf { it.isNotBlank() }?.let { "关键词匹配 · $it" } ?: "未识别到患者",
                    modifier = Modifier.weight(1f),
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The confidence chip appears only when the server sends a non-blank confidence.
                dto.matchConfidence?.takeIf { it.isNotBlank() }?.let { StatusChip(it) }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        dto.recordingDurationText(),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                    dto.stateTime?.takeIf { it.isNotBlank() }?.let { stateTime ->
                        Text(
                            stateTime,
                            style = MaterialTheme.typography.labelSmall,
                            color = hopuWarmGray,
                        )
                    }
                }
            }
            // Shows the suggested scene without its phase code, followed by the stage
            // recordingSuggestedSceneStage gives for it.
            dto.suggestedScene?.takeIf { it.isNotBlank() }?.let { scene ->
                Text(
                    "建议 ${recordingHistoryDisplayName(scene)} → ${recordingSuggestedSceneStage(scene)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = hopuPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Quick confirm appears only with a matched name, but quickConfirmRecording claims
                // directly only with a bound patient id and a known scene; otherwise it opens the
                // detail in binding mode.
                if (!dto.matchedPatientName.isNullOrBlank()) {
                    Button(onClick = onQuickConfirm, modifier = Modifier.weight(1f).testTag("recordingCard.quickConfirm.$key.button")) { Text("确认归档", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    OutlinedButton(onClick = onClaim, modifier = Modifier.weight(0.62f).testTag("recordingCard.claim.$key.button")) { Text("认领", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                } else {
                    Button(onClick = onClaim, modifier = Modifier.weight(1f).testTag("recordingCard.claim.$key.button")) { Text("认领", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                OutlinedButton(onClick = onOpenDetail, modifier = Modifier.weight(0.72f).testTag("recordingCard.detail.$key.button")) { Text("查看详情", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

// The state filter's chip: the state's API text, filled when selected.
@Composable
fun RecordingStateFilterChip(
    state: RecordingState,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(32.dp),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) hopuPrimary else Color.White,
        border = if (selected) null else BorderStroke(1.dp, Color(0xFFECDFD0)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                state.apiValue,
                color = if (selected) Color.White else hopuWarmGrayDeep,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

// One list row: the card for the recording's state; claiming opens the recording for binding.
@Composable
fun RecordingListCard(recording: HopuRecordingDTO, onOpen: () -> Unit, onQuickConfirm: () -> Unit) =
    RecordingCard(dto = recording, onQuickConfirm = onQuickConfirm, onClaim = onOpen, onOpenDetail = onOpen)

// A white rounded card row that opens on tap.
@Composable
internal fun CardRow(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, Color(0xFFECDFD0)),
    ) {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 13.dp)) { content() }
    }
}

// A scene as the history shows it, without its phase code: "P2 咨询面谈" gives "咨询面谈"; null gives "".
fun recordingHistoryDisplayName(scene: String?): String = scene?.trim()?.replace(Regex("^P\\d+\\s+"), "").orEmpty()

/**
 * Small accessors used by loadRecordingOverview; the range is re-read at each check, so a change
 * during the request is seen.
 */
private fun currentRecordingRange(range: MutableState<RecordingRange>): RecordingRange = range.value
private fun setRecordingOverviewLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRecordingOverviewError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setRecordingOverview(state: MutableState<HopuRecordingOverviewDTO?>, value: HopuRecordingOverviewDTO) {
    state.value = value
}
