/*
 * Builds the task list screen and the switchboard controls that drive parallel recordings through
 * a foreground recording service. TasksScreen keeps every filter, paging and dialog value as
 * remembered Compose state. It loads the first page whenever the query key or the refresh counter
 * changes, and passes that state to top-level helpers that either set a dialog's task field or
 * launch a server call in the screen's coroutine scope. The switchboard helpers read a
 * ReliableRecordingQueue snapshot that is re-read from RecordingUploadStore on a 500 ms tick,
 * check the recovery, parked-session and pause-budget rules, then send START, PAUSE, RESUME or
 * STOP_SESSION intents; a starting-task id blocks repeated taps until a service receipt, a failed
 * send or a RECORDING phase clears it. The panoramic helpers claim the session's candidate
 * operation before fetching and release it in a finally block, and most successful actions bump
 * the refresh counter so the list reloads.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import com.lorvetec.workbench.android.audio.ParallelRecordingPhase
import com.lorvetec.workbench.android.audio.parallelRecordingSnapshot
import com.lorvetec.workbench.android.audio.switchboardEffective
import com.lorvetec.workbench.android.audio.switchboardIncludesDoctorTask
import com.lorvetec.workbench.android.audio.switchboardIncludesParallelTask
import com.lorvetec.workbench.android.audio.switchboardKindRowsVisible
import com.lorvetec.workbench.android.audio.switchboardKindsForRole
import com.lorvetec.workbench.android.audio.unfinishedSwitchboardSessions
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import kotlinx.coroutines.delay
import com.lorvetec.workbench.android.api.HopuCheckoutWecomQrDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.audio.ParallelRecordingAction
import com.lorvetec.workbench.android.audio.ParallelRecordingRowState
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.foreignActiveRecordingSessions
import com.lorvetec.workbench.android.audio.parallelRecordingActions
import com.lorvetec.workbench.android.audio.parallelSegmentBudgetAllowsExtra
import com.lorvetec.workbench.android.audio.parkedLimitReached
import com.lorvetec.workbench.android.audio.parkedSwitchboardSessions
import com.lorvetec.workbench.android.audio.recordedDurationSeconds
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateBeginOutcome
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 投递切换动作到录音前台服务；返回是否投递成功。失败时释放指纹并展示提示。 */
private fun switchboardSendToService(
    context: Context,
    startingTaskIdState: MutableState<String?>,
    switchboardMessages: SnapshotStateMap<String, String>,
    intent: Intent,
    failTaskId: String? = null,
    failMessage: String = "录音设备启动失败，请确认麦克风未被其他应用占用后重试",
): Boolean {
    // runCatching turns any exception thrown by startForegroundService into a failure result, so a
    // service that cannot be started yields false instead of crashing the click handler.
    val launched = runCatching { context.startForegroundService(intent) }
    return when {
        launched.isFailure -> {
            // Only callers that name a task get cleanup: the starting-task id is cleared so later
            // taps are not ignored, and the failure text is shown on that task's row.
            // switchboardPause and switchboardStop pass no task, so a failed send there changes no
            // screen state.
            if (failTaskId != null) {
                setStartingTaskId(startingTaskIdState, null)
                setSwitchboardMessage(
                    switchboardMessages,
                    failTaskId,
                    failMessage,
                )
            }
            false
        }

        else -> true
    }
}
/**
 * True when no session is both recording and unpaused while its capture state is RECOVERING; an
 * empty queue, or a recovering session that is paused, does not block. Start, pause and resume all
 * check this first.
 */
private fun switchboardCanSwitch(queue: ReliableRecordingQueue): Boolean =
    queue.sessions.none {
        it.recordingActive && !it.isPaused &&
                it.captureState == ReliableRecordingCaptureState.RECOVERING
    }
/** 返回 (是否允许，暂停次数用尽的会话标识)。 */
private fun switchboardPauseAllowed(queue: ReliableRecordingQueue): Pair<Boolean, String?> {
    // Only the first running (active and unpaused) session is judged; with none running nothing
    // would be paused, so the result is allowed with no id.
    val active = queue.sessions.firstOrNull { it.recordingActive && !it.isPaused }
        ?: return true to null
    // The budget is judged from this session's recorded seconds and the number of queue segments
    // that belong to it; parallelSegmentBudgetAllowsExtra makes the decision.
    val recorded = queue.recordedDurationSeconds(active)
    val count = queue.segments.count { it.sessionId == active.id }
    return if (
        parallelSegmentBudgetAllowsExtra(recorded, count)
    ) {
        true to null
    } else {
        // On refusal the row key is the session's referenceId, falling back to its id when blank;
        // sessions started by switchboardStartGranted carry the task id as reference_id, so the
        // message lands on that task's row.
        false to active.referenceId.ifBlank { active.id }
    }
}
/** 拿到麦克风权限后的实际启动逻辑。 */
@Suppress("LongParameterList")
private fun switchboardStartGranted(
    session: AppSession,
    switchboardMessages: SnapshotStateMap<String, String>,
    startingTaskIdState: MutableState<String?>,
    context: Context,
    authorItem: HopuTaskDTO,
) {
    // The signed-in user's id becomes the service's owner extra; a missing user gives an empty
    // string, which the check below catches.
    val owner = session.user?.id.orEmpty()
    if (owner.isBlank()) {
        // owner 为空无法启动，释放指纹避免永久忙碌。
        setStartingTaskId(startingTaskIdState, null)
        // Keyed by the task id so the login message appears on the tapped row.
        setSwitchboardMessage(
            switchboardMessages,
            authorItem.id,
            "登录状态已失效，请重新登录后再录音",
        )
        return
    }
    // Set before the intent is sent so switchboardStart and switchboardResume ignore further taps;
    // a failed receipt, a failed send, or TasksScreen seeing this task reach the RECORDING phase
    // clears it.
    setStartingTaskId(startingTaskIdState, authorItem.id)
    // Drops any earlier message on this row, such as a previous failure, before the new attempt.
    switchboardMessages.remove(authorItem.id)
    // START 走服务回执，失败时释放指纹并展示行级提示。
    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        // The receiver's Handler is bound to the main looper, so this callback runs on the main
        // thread and can write Compose state directly.
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // 晚到或取消后的旧回执不得清掉新的启动指纹。
            if (getStartingTaskId(startingTaskIdState) != authorItem.id) return
            // Result code 1 is treated as started: the id stays set and the queue watcher in
            // TasksScreen clears it later. Any other code is handled as a failure.
            if (resultCode == 1) return
            setStartingTaskId(startingTaskIdState, null)
            // The service's own explanation under start_result_message is shown when present,
            // otherwise the default microphone-busy text.
            setSwitchboardMessage(
                switchboardMessages,
                authorItem.id,
                resultData?.getString("start_result_message")
                    ?: "录音设备启动失败，请确认麦克风未被其他应用占用后重试",
            )
        }
    }
    // START carries what the service needs to open a switchboard session for this task: owner,
    // kind PHONE, patient, scene, the task id as reference_id, the visit-task domain, the
    // switchboard flag and the receipt receiver.
    val started = switchboardServiceIntent(
        context,
        "com.lorvetec.recording.START",
    ).apply {
        putExtra("owner", owner)
        putExtra("kind", "PHONE")
        putExtra("patient_id", authorItem.patientId)
        putExtra("patient_name", authorItem.patientName)
        // Tasks without a recording scene are recorded under a fixed consultation-interview scene
        // label.
        putExtra("scene", authorItem.recordingScene ?: "P2 咨询面谈")
        putExtra("reference_id", authorItem.id)
        putExtra("domain", com.lorvetec.workbench.android.audio.AgentBackendService.DOMAIN_VISIT_TASK)
        putExtra("switchboard", true)
        // The receiver lets the service report START success or failure back to the callback
        // above.
        putExtra("start_result", receiver)
    }
    // Passing the task id as failTaskId means that a throwing startForegroundService clears the id
    // set above and shows the default failure text on this row.
    switchboardSendToService(
        context,
        startingTaskIdState,
        switchboardMessages,
        started,
        authorItem.id,
    )
}
/** 开始切换录音：依次检查恢复状态、暂停上限、其他录音和暂停次数，再申请权限或启动。 */
internal fun switchboardStart(
    queue: ReliableRecordingQueue,
    context: Context,
    switchboardMessages: SnapshotStateMap<String, String>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    startingTaskIdState: MutableState<String?>,
    pendingTaskIdState: MutableState<String?>,
    switchboardNoticeState: MutableState<String?>,
    permissionTaskIdState: MutableState<HopuTaskDTO?>,
    session: AppSession,
    item: HopuTaskDTO,
) {
    // 启动进行中时忽略重复点击。
    if (getStartingTaskId(startingTaskIdState) != null) return
    // 有待处理的任务时再次点击无效。
    if (getPendingTaskId(pendingTaskIdState) != null) return
    // 有会话处于 RECOVERING 时不允许切换。
    if (!switchboardCanSwitch(queue)) {
        // Recovery blocks any switch; the message goes on the tapped row and nothing is sent.
        setSwitchboardMessage(switchboardMessages, item.id, "录音被系统中断，正在等待恢复")
        return
    }
    // 存在进行中的录音时，切换会再暂停一位患者，需检查暂停上限。
    val parkedCount = queue.parkedSwitchboardSessions().size
    // Starting while another session records parks that session, so the parked limit matters only
    // when one is running; a start from an idle state adds no parked session.
    val activeTracked = queue.sessions.firstOrNull { it.recordingActive && !it.isPaused }
    if (activeTracked != null) {
        // parkedCount is taken before the new start; the notice text names a limit of five
        // patients.
        if (parkedLimitReached(parkedCount)) {
            // This refusal goes to the screen-wide notice state, not to a row message.
            setSwitchboardNotice(
                switchboardNoticeState,
                "最多支持 5 位患者同时暂停，请先结束其中一位",
            )
            return
        }
    }
    // 存在其他录音会话时禁止启动新录音。
    val otherSession = queue.foreignActiveRecordingSessions().firstOrNull()
    if (otherSession != null) {
        setSwitchboardMessage(
            switchboardMessages,
            item.id,
            "已有其他录音正在进行，请先结束后再开始",
        )
        return
    }
    // 切换时上一条暂停次数已用尽，提示用户结束该记录而非静默无效。
    val (pauseAllowed, exhausted) = switchboardPauseAllowed(queue)
    // Example: task A is recording and has used up its segment budget; tapping start on task B
    // puts the message on A's row, because pausing A is the step that cannot happen.
    if (!pauseAllowed) {
        setSwitchboardMessage(
            switchboardMessages,
            exhausted ?: item.id,
            "上一条录音暂停次数已达上限，请先结束它再切换",
        )
        return
    }
    // Permission is checked last, after every rule that could refuse, so the system dialog appears
    // only for a start that would otherwise go ahead.
    if (
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // 无权限时先申请；真正启动由权限授予回调承接。
        switchboardMessages.remove(item.id)
        // The task is stored before the request is launched so the launcher callback in
        // TasksScreen knows which task to start when the result arrives.
        setPermissionTask(permissionTaskIdState, item)
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        // Nothing starts here; the permission callback either starts the task or writes a denial
        // message on its row.
        return
    }
    // With permission already held, the start runs at once.
    switchboardStartGranted(session, switchboardMessages, startingTaskIdState, context, item)
}
/**
 * Pausing is gated by the recovery check and by the same segment budget as switching, then sends
 * PAUSE without a session id. It neither checks nor sets the starting-task id.
 */
internal fun switchboardPause(
    queue: ReliableRecordingQueue,
    switchboardMessages: SnapshotStateMap<String, String>,
    context: Context,
    startingTaskIdState: MutableState<String?>,
    taskId: String,
) {
    // 恢复期间禁止暂停。
    if (!switchboardCanSwitch(queue)) {
        setSwitchboardMessage(switchboardMessages, taskId, "录音被系统中断，正在等待恢复")
        return
    }
    // 暂停次数用尽时提示用户结束该记录。
    val (pauseAllowed, exhausted) = switchboardPauseAllowed(queue)
    if (!pauseAllowed) {
        setSwitchboardMessage(
            switchboardMessages,
            exhausted ?: taskId,
            "这条录音暂停次数已达上限，请先结束它再切换",
        )
        return
    }
    // No failTaskId is given, so a failed send writes no message, and the false result is not
    // read.
    switchboardSendToService(
        context,
        startingTaskIdState,
        switchboardMessages,
        switchboardServiceIntent(context, "com.lorvetec.recording.PAUSE"),
    )
}
/**
 * Resuming shares the recovery and budget checks with start and pause, then sends RESUME for the
 * given session id and holds the starting-task id until the session records again.
 */
internal fun switchboardResume(
    switchboardMessages: SnapshotStateMap<String, String>,
    startingTaskIdState: MutableState<String?>,
    queue: ReliableRecordingQueue,
    context: Context,
    sessionId: String?,
    taskId: String,
) {
    // A start or resume already in flight makes this tap a no-op.
    if (getStartingTaskId(startingTaskIdState) != null) return
    // 恢复期间禁止继续录音。
    if (!switchboardCanSwitch(queue)) {
        setSwitchboardMessage(switchboardMessages, taskId, "录音被系统中断，正在等待恢复")
        return
    }
    // 继续录音与切换/暂停使用同一暂停次数判定。
    val (resumeAllowed, exhausted) = switchboardPauseAllowed(queue)
    if (!resumeAllowed) {
        // switchboardPauseAllowed pairs every refusal with a session key, so the message goes to
        // the running session's row, which need not be taskId.
        setSwitchboardMessage(
            switchboardMessages,
            exhausted.orEmpty(),
            "上一条录音暂停次数已达上限，请先结束它再切换",
        )
        return
    }
    // 清除旧提示并登记启动指纹，防止重复点击。
    switchboardMessages.remove(taskId)
    // The fingerprint is the task id; TasksScreen clears it when the queue snapshot for this task
    // reaches RECORDING.
    setStartingTaskId(startingTaskIdState, taskId)
    val intent = switchboardServiceIntent(
        context,
        "com.lorvetec.recording.RESUME",
    ).apply {
        // A null session id is put into the intent as a null extra.
        putExtra("session_id", sessionId)
    }
    // If the start throws, the row shows a resume-specific message that suggests stopping to keep
    // what was already recorded.
    switchboardSendToService(
        context,
        startingTaskIdState,
        switchboardMessages,
        intent,
        taskId,
        "继续录音失败，可点击结束保留已录内容",
    )
}
/** 结束录音：向服务发送 STOP_SESSION。 */
internal fun switchboardStop(
    context: Context,
    startingTaskIdState: MutableState<String?>,
    switchboardMessages: SnapshotStateMap<String, String>,
    sessionId: String?,
) {
    // STOP_SESSION names the session to end; the row state then follows the queue on the next
    // read.
    val intent = switchboardServiceIntent(
        context,
        "com.lorvetec.recording.STOP_SESSION",
    ).apply {
        putExtra("session_id", sessionId)
    }
    // Stopping checks neither the recovery state nor the starting-task id, and a failed send is
    // silent.
    switchboardSendToService(context, startingTaskIdState, switchboardMessages, intent)
}

/**
 * Fetches the next page for the query identified by requestedQueryKey and appends it to rows; all
 * paging state lives in holders shared with the first-page load in TasksScreen.
 */
internal fun loadMoreTasks(
    requestedQueryKey: String,
    scope: CoroutineScope,
    hasMoreTasks: MutableState<Boolean>,
    isInitialLoading: MutableState<Boolean>,
    isTasksLoading: MutableState<Boolean>,
    isLoadingMoreTasks: MutableState<Boolean>,
    nextTaskOffset: MutableIntState,
    taskLoadError: MutableState<String?>,
    session: AppSession,
    requestOwner: String,
    taskView: String,
    effectiveCategory: String?,
    taskVisitStatus: String?,
    effectiveKeyword: String?,
    journeyDueRange: Pair<String?, String?>?,
    assistOn: Boolean,
    taskPageSize: Int,
    activeTaskQueryKey: MutableState<String>,
    rows: MutableState<List<HopuTaskDTO>>,
    taskTotal: MutableIntState,
    taskStatusCounts: MutableState<HopuTaskStatusCountsDTO?>
) {
    // A known end of the list, or any load already in flight (initial, refreshing or paging),
    // makes this a no-op, so a page request never overlaps the first-page load or another page.
    if (!hasMoreTasks.value || isInitialLoading.value || isTasksLoading.value || isLoadingMoreTasks.value) return
    // The offset is read before launching so the request uses the page boundary as it stood at the
    // tap.
    val requestedOffset = nextTaskOffset.intValue
    isLoadingMoreTasks.value = true
    // Clearing the error hides the retry text while the request runs.
    taskLoadError.value = null
    scope.launch {
        val result = runCatching {
            // A blank owner is sent as null, which asks for no owner filter; the fifth argument is
            // null, and the page starts at requestedOffset.
            session.api.tasks(
                requestOwner.takeIf { it.isNotBlank() },
                taskView,
                effectiveCategory,
                taskVisitStatus,
                null,
                effectiveKeyword,
                journeyDueRange?.first,
                journeyDueRange?.second,
                assistOn,
                taskPageSize,
                requestedOffset,
            )
        }
        // Results for a query that is no longer active are dropped.
        result.onSuccess { response ->
            if (activeTaskQueryKey.value != requestedQueryKey) return@onSuccess
            // Voiceprint tasks and tasks marked skipped in either status field are hidden,
            // matching the first-page filter in TasksScreen.
            val pageRows = response.items
                .filter { it.kind != "voiceprint" }
                .filter { !it.taskStatus.equals("skipped", ignoreCase = true) }
                .filter { !it.status.equals("skipped", ignoreCase = true) }
            // distinctBy keeps the first copy, so a row already on screen, such as a pushed task
            // kept on top, stays where it is and its duplicate from this page is dropped.
            rows.value = (rows.value + pageRows).distinctBy { it.id }
            taskTotal.intValue = response.total
            response.statusCounts?.let { taskStatusCounts.value = it }
            // The next offset advances by the server's item count, not the filtered count.
            // Example: at offset 20, a page of 20 items with 3 voiceprint tasks adds 17 rows and
            // sets the offset to 40.
            nextTaskOffset.intValue = response.offset + response.items.size
            // Paging ends once the offset reaches the total, or on an empty page, which stops
            // repeated requests when the server delivers fewer items than its total.
            hasMoreTasks.value = nextTaskOffset.intValue < response.total && response.items.isNotEmpty()
        }
        result.exceptionOrNull()?.let {
            // A failure for a query that is no longer active is ignored; for the current one the
            // retry prompt text is set.
            if (activeTaskQueryKey.value != requestedQueryKey) return@let
            taskLoadError.value = "更多待办加载失败，点此重试"
        }
        // For an abandoned query the flag is left to the new query's first-page load, which resets
        // isLoadingMoreTasks when it finishes.
        if (activeTaskQueryKey.value != requestedQueryKey) return@launch
        isLoadingMoreTasks.value = false
    }
}

/**
 * The chosen consultant is cleared first so the picker opens with nothing selected; setting the
 * task is what makes TasksScreen show ConsultantPickerDialog and load staff.
 */
internal fun presentConsultantDecision(
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    dto: HopuTaskDTO
) {
    selectedConsultantId.value = ""
    consultantDecisionTask.value = dto
}

/**
 * Sends a consultation decision, enter or skip, for a task; if the server still asks for a
 * consultant, the picker opens instead of an error being shown.
 */
internal fun submitConsultationDecision(
    scope: CoroutineScope,
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    consultationDecisionSubmittingTaskId: MutableState<String?>,
    consultantDecisionWorking: MutableState<Boolean>,
    session: AppSession,
    selectedTask: MutableState<HopuTaskDTO?>,
    selectedTab: MutableState<TaskTab>,
    refresh: MutableIntState,
    visitTaskActionError: MutableState<String?>,
    dto: HopuTaskDTO,
    decision: String,
    consultantUserId: String? = null
) {
    // Entering without a consultant on a task that requires one opens the picker and sends
    // nothing; the picker's confirm then calls this again with the chosen id.
    if (decision == "enter" && consultantUserId.isNullOrBlank() && dto.consultantSelectionRequired) {
        presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
        return
    }
    // One decision at a time across the screen: while any task's decision is submitting, further
    // calls return.
    if (consultationDecisionSubmittingTaskId.value != null) return
    consultationDecisionSubmittingTaskId.value = dto.id
    // The working flag, which disables the picker, is raised only for submissions that carry a
    // consultant.
    if (!consultantUserId.isNullOrBlank()) consultantDecisionWorking.value = true
    scope.launch {
        runCatching {
            session.api.completeGrowthTask(
                dto.id,
                decision,
                consultantUserId
            )
        }.onSuccess {
            // On success the detail closes, the view returns to the Today tab, the picker closes,
            // and the refresh counter reloads the list and re-reads the recording queue.
            selectedTask.value = null
            selectedTab.value = TaskTab.Today
            consultantDecisionTask.value = null
            selectedConsultantId.value = ""
            refresh.intValue++
        }.onFailure {
            // A blank or missing exception message falls back to a generic update-failed text.
            val message = it.message.orEmpty().ifBlank { "就诊任务更新失败，请稍后重试" }
            val conflictMessage = visitTaskConflictMessage(it)
            // If the server reports CONSULTANT_SELECTION_REQUIRED for an enter decision, the
            // picker is reopened with the selection cleared, even when a consultant was sent.
            if (decision == "enter" && (it as? HopuApiException)?.code == "CONSULTANT_SELECTION_REQUIRED") {
                presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
            } else {
                // A completion conflict means someone else finished the task: the picker closes,
                // the conflict text is shown and the list reloads.
                if (conflictMessage != null) {
                    consultantDecisionTask.value = null
                    selectedConsultantId.value = ""
                    visitTaskActionError.value = conflictMessage
                    refresh.intValue++
                } else {
                    // Other failures leave the picker as it was, so the user can retry from it.
                    visitTaskActionError.value = message
                }
            }
        }
        // Both guards are reset after success or failure, so the next decision is accepted.
        consultationDecisionSubmittingTaskId.value = null
        consultantDecisionWorking.value = false
    }
}

// Starts a panoramic candidate sync for a visit task, reusing a previous selection when possible
// and otherwise launching the sync in the given scope.
internal fun beginPanoramicSync(
    session: AppSession,
    scope: CoroutineScope,
    visitTaskActionError: MutableState<String?>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicTaskChooserOpen: MutableState<Boolean>,
    panoramicBusyNotice: MutableState<PanoramicBusyNotice?>,
    pendingPanoramicSyncTask: MutableState<HopuTaskDTO?>,
    visitTaskAction: MutableState<VisitTaskAction?>,
    panoramicConsultantNotice: MutableState<String>,
    pendingPanoramicConsultationTask: MutableState<HopuTaskDTO?>,
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    panoramicSyncing: MutableState<Boolean>,
    refreshCounter: MutableIntState,
    dto: HopuTaskDTO,
    force: Boolean = false,
    consultationDecision: String? = null,
    consultantUserId: String? = null
): Boolean {
    // A task without a visit flow id cannot sync; the result is true because only a busy candidate
    // operation counts as blocked.
    val flowId = dto.visitFlowId?.takeIf { it.isNotBlank() }
        ?: run {
            setVisitTaskActionError(visitTaskActionError, "未找到就诊流程，无法同步全景片")
            return true
        }
    // The preview already held for this task in the chooser state is preferred; otherwise the
    // session's cache for the flow id is used.
    val existingPreview = when {
        panoramicTaskValue(panoramicTask)?.id == dto.id -> panoramicTaskPreviewValue(panoramicTaskPreview)
        else -> session.panoramicCandidatePreviewsByFlowId[flowId]
    }?.takeIf { canReusePanoramicCandidateSelection(dto) && it.candidates.isNotEmpty() }
    // A reusable, non-empty preview opens the chooser at once, without claiming the candidate
    // operation or calling the network.
    if (existingPreview != null) {
        setPanoramicTask(panoramicTask, dto)
        setPanoramicTaskPreview(panoramicTaskPreview, existingPreview)
        setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, true)
        return true
    }
    // Any candidate operation already running, for any task, blocks this one and shows the busy
    // notice; false tells the caller it was blocked.
    session.activePanoramicCandidateOperation?.let {
        showPanoramicBusy(panoramicBusyNotice, it, dto)
        return false
    }
    // Unless forced, a task whose track is not yet awaiting selection goes to a confirmation
    // instead: it is parked as pending, the SyncPanoramic action is set for the confirmation, and
    // the consultant notice is cleared.
    if (!force && dto.panoramicTrackStage != "awaiting_selection") {
        setPendingPanoramicSyncTask(pendingPanoramicSyncTask, dto)
        setVisitTaskAction(visitTaskAction, VisitTaskAction.SyncPanoramic)
        setPanoramicConsultantNotice(panoramicConsultantNotice, "")
        return true
    }
    // An enter decision without a consultant, on a task that requires one, parks the task as
    // pending consultation and opens the consultant picker before any operation is claimed.
    if (consultationDecision == "enter" && consultantUserId.isNullOrBlank() && dto.consultantSelectionRequired) {
        setPendingPanoramicConsultationTask(pendingPanoramicConsultationTask, dto)
        presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
        return true
    }
    // The operation is claimed for this task; a Busy outcome carries the operation that holds it
    // and is reported the same way as above.
    when (val outcome = session.tryBeginCandidateOperation(dto.id, flowId, dto.patientName)) {
        is HopuPanoramicCandidateBeginOutcome.Busy -> {
            showPanoramicBusy(panoramicBusyNotice, outcome.operation, dto)
            return false
        }
        is HopuPanoramicCandidateBeginOutcome.Started -> {
            val operation = outcome.operation
            setPanoramicSyncing(panoramicSyncing, false)
            scope.launch {
                try {
                    runCatching {
                        // A task awaiting selection reads its candidates from the existing track;
                        // otherwise a sync is started with the decision and a consultant that
                        // falls back to the task's pending consultant, and that branch yields no
                        // preview.
                        if (dto.panoramicTrackStage == "awaiting_selection") {
                            session.loadPanoramicCandidatesFromTrack(flowId)
                        } else {
                            session.initiatePanoramicSync(
                                flowId,
                                consultationDecision,
                                consultantUserId ?: dto.pendingConsultantUserId
                            ) {
                                // The sync callback bumps the refresh counter, which reloads the
                                // task list.
                                setRefreshCounter(refreshCounter, refreshCounterValue(refreshCounter) + 1)
                            }
                            null
                        }
                    }.onSuccess { preview ->
                        when {
                            // A null preview means a sync was started: the chooser state is
                            // cleared and the list reloaded.
                            preview == null -> {
                                setPanoramicTask(panoramicTask, null)
                                setPanoramicTaskPreview(panoramicTaskPreview, null)
                                setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, false)
                                setRefreshCounter(refreshCounter, refreshCounterValue(refreshCounter) + 1)
                            }
                            preview.candidates.isEmpty() -> setVisitTaskActionError(visitTaskActionError, "当天未找到符合要求的全景片")
                            // If a chooser is already open, the new preview replaces it only when
                            // that chooser shows the same visit flow; a chooser for another flow
                            // is left alone.
                            isPanoramicTaskChooserOpen(panoramicTaskChooserOpen) -> {
                                if (panoramicTaskValue(panoramicTask)?.visitFlowId == flowId) {
                                    setPanoramicTask(panoramicTask, dto)
                                    setPanoramicTaskPreview(panoramicTaskPreview, preview)
                                    setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, true)
                                }
                            }
                            else -> {
                                setPanoramicTask(panoramicTask, dto)
                                setPanoramicTaskPreview(panoramicTaskPreview, preview)
                                setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, true)
                            }
                        }
                    }.onFailure { failure ->
                        if (
                            consultationDecision == "enter" &&
                            (failure as? HopuApiException)?.code == "CONSULTANT_SELECTION_REQUIRED"
                        ) {
                            // A missing consultant on enter releases the operation, parks the task
                            // as pending consultation and opens the picker instead of showing an
                            // error.
                            session.finishCandidateOperation(operation.token)
                            setPendingPanoramicConsultationTask(pendingPanoramicConsultationTask, dto)
                            presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
                            return@onFailure
                        }
                        // Other failures show the exception message, or a generic candidate-fetch
                        // failure when it is blank.
                        setVisitTaskActionError(visitTaskActionError, failure.message?.takeIf { it.isNotBlank() } ?: "全景片候选拉取失败，请稍后重试")
                    }
                } finally {
                    // Release happens in finally, so success, failure and cancellation all free
                    // the operation for the next request.
                    session.finishCandidateOperation(operation.token)
                }
            }
            return true
        }
    }
}

// Returns false only when another panoramic candidate operation blocks this task.
internal fun loadPanoramicCandidatesForTask(
    session: AppSession,
    scope: CoroutineScope,
    panoramicError: MutableState<String?>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicChooserOpen: MutableState<Boolean>,
    panoramicBusy: MutableState<PanoramicBusyNotice?>,
    panoramicLoading: MutableState<Boolean>,
    refresh: MutableIntState,
    task: HopuTaskDTO,
    loading: Boolean = false,
): Boolean {
    // orEmpty followed by the blank check treats a null and a blank flow id alike.
    val flowId = task.visitFlowId.orEmpty().takeIf { it.isNotBlank() }
    if (flowId == null) {
        panoramicError.value = "未找到就诊流程，无法同步全景片"
        return true
    }

    // Same reuse rule as beginPanoramicSync: this task's chooser preview, else the session cache
    // for the flow, reused only when allowed and non-empty.
    val preview = if (panoramicTask.value?.id == task.id) {
        panoramicPreview.value
    } else {
        session.panoramicCandidatePreviewsByFlowId[flowId]
    }
    if (preview != null && canReusePanoramicCandidateSelection(task) && preview.candidates.isNotEmpty()) {
        panoramicTask.value = task
        panoramicPreview.value = preview
        panoramicChooserOpen.value = true
        return true
    }

    // Any running operation blocks with a busy notice and a false result.
    session.activePanoramicCandidateOperation?.let { active ->
        showPanoramicBusy(panoramicBusy, active, task)
        return false
    }

    when (
        val outcome = session.tryBeginCandidateOperation(
            task.id,
            flowId,
            task.patientName,
        )
    ) {
        is HopuPanoramicCandidateBeginOutcome.Busy -> {
            showPanoramicBusy(panoramicBusy, outcome.operation, task)
            return false
        }
        is HopuPanoramicCandidateBeginOutcome.Started -> {
            val operation = outcome.operation
            // The caller's loading flag receives the loading argument; beginPrimaryTaskAction
            // passes none, so it sets panoramicReturnToDetail to false there.
            panoramicLoading.value = loading
            scope.launch {
                try {
                    // startPanoramicCandidates is awaited inside runCatching; only success or
                    // failure matters, not its value.
                    val result = runCatching { session.startPanoramicCandidates(flowId) }
                    // On success the chooser state is cleared and the list refreshed; the track
                    // polling effect in TasksScreen then fetches candidates for rows that are
                    // awaiting selection.
                    if (result.isSuccess) {
                        panoramicTask.value = null
                        panoramicPreview.value = null
                        panoramicChooserOpen.value = false
                        refresh.intValue += 1
                    }
                    result.exceptionOrNull()?.let {
                        panoramicError.value = it.message?.takeIf { message -> message.isNotBlank() } ?: "全景片候选拉取失败，请稍后重试"
                    }
                } finally {
                    // As in beginPanoramicSync, finally frees the operation on every exit.
                    session.finishCandidateOperation(operation.token)
                }
            }
            return true
        }
    }
}

/**
 * Routes a task's main action to the state that opens its dialog or flow; the when takes the first
 * matching kind, so a task that matches several checks gets the earliest branch.
 */
internal fun beginPrimaryTaskAction(
    confirmingVisitTaskState: MutableState<HopuTaskDTO?>,
    confirmingVisitTaskActionState: MutableState<VisitTaskAction?>,
    visitTaskReasonState: MutableState<String>,
    session: AppSession,
    scope: CoroutineScope,
    visitTaskActionErrorState: MutableState<String?>,
    panoramicTaskState: MutableState<HopuTaskDTO?>,
    panoramicTaskPreviewState: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicTaskChooserOpenState: MutableState<Boolean>,
    panoramicBusyNoticeState: MutableState<PanoramicBusyNotice?>,
    pendingPanoramicConsultationTaskState: MutableState<HopuTaskDTO?>,
    selectedConsultantIdState: MutableState<String>,
    consultantDecisionTaskState: MutableState<HopuTaskDTO?>,
    panoramicReturnToDetailState: MutableState<Boolean>,
    refreshState: MutableIntState,
    recordingTaskState: MutableState<HopuTaskDTO?>,
    aiCompletingTaskState: MutableState<HopuTaskDTO?>,
    completionFeedbackModeState: MutableState<TaskCompletionFeedbackMode>,
    completionFeedbackTextState: MutableState<String>,
    completingTaskState: MutableState<HopuTaskDTO?>,
    task: HopuTaskDTO,
    selectedState: MutableState<HopuTaskDTO?>? = null,
) {
    when {
        // Check-in does not call the server here; it fills the confirmation dialog's task and
        // action and clears the reason.
        isVisitCheckinTask(task) -> {
            confirmingVisitTaskState.value = task
            confirmingVisitTaskActionState.value = VisitTaskAction.Checkin
            visitTaskReasonState.value = ""
        }

        // Loads the panoramic candidates of the task's visit; the chooser opens when they arrive.
        isPanoramicCaptureTask(task) -> {
            // Panoramic capture tasks start a candidate fetch at once, without confirmation; the
            // busy result is not used here.
            loadPanoramicCandidatesForTask(
                session = session,
                scope = scope,
                panoramicError = visitTaskActionErrorState,
                panoramicTask = panoramicTaskState,
                panoramicPreview = panoramicTaskPreviewState,
                panoramicChooserOpen = panoramicTaskChooserOpenState,
                panoramicBusy = panoramicBusyNoticeState,
                panoramicLoading = panoramicReturnToDetailState,
                refresh = refreshState,
                task = task,
            )
        }

        isCheckoutDepartureTask(task) -> {
            confirmingVisitTaskState.value = task
            confirmingVisitTaskActionState.value = VisitTaskAction.CheckoutDeparture
            visitTaskReasonState.value = ""
        }

        // Visit recording tasks open TaskRecordingDialog through recordingTask.
        isVisitRecordingTask(task) -> recordingTaskState.value = task
        // A claim task whose recording has arrived opens that recording's claim.
        isRecordingClaimTask(task) && !task.recordingId.isNullOrBlank() && selectedState != null ->
            selectedState.value = task
        // AI tasks open the AI completion sheet.
        isAiTask(task) -> aiCompletingTaskState.value = task
        else -> {
            // Everything else opens the generic completion dialog in text mode with empty notes. A
            // claim task without a recording id, or one handled without selectedState, falls
            // through to the AI check and then to this branch.
            completionFeedbackModeState.value = TaskCompletionFeedbackMode.Text
            completionFeedbackTextState.value = ""
            completingTaskState.value = task
        }
    }
}

/**
 * Routes a task's secondary action; a parallel consultation that offers abandon takes precedence
 * over the visit checks below.
 */
internal fun beginSecondaryTaskAction(
    parallelAbandonTask: MutableState<HopuTaskDTO?>,
    parallelAbandonNote: MutableState<String>,
    visitActionTask: MutableState<HopuTaskDTO?>,
    visitAction: MutableState<VisitTaskAction?>,
    visitActionNote: MutableState<String>,
    aiSecondaryTask: MutableState<HopuTaskDTO?>,
    secondaryTask: MutableState<HopuTaskDTO?>,
    task: HopuTaskDTO,
) {
    when {
        task.isParallelConsultation && task.actions.contains("abandon") -> {
            parallelAbandonTask.value = task
            parallelAbandonNote.value = ""
        }

        // For a check-in task the secondary action is cancelling the check-in, confirmed in the
        // visit action dialog.
        isVisitCheckinTask(task) -> {
            visitActionTask.value = task
            visitAction.value = VisitTaskAction.CancelCheckin
            visitActionNote.value = ""
        }

        // Panoramic tasks close the follow-up when canClosePanoramicFollowup allows it, otherwise
        // refuse. Refusal needs a reason in the confirmation dialog, so the note is pre-filled
        // with a patient-declined text that passes its blank check.
        isPanoramicCaptureTask(task) -> {
            visitActionTask.value = task
            visitAction.value = if (canClosePanoramicFollowup(task)) {
                VisitTaskAction.ClosePanoramic
            } else {
                VisitTaskAction.RefusePanoramic
            }
            visitActionNote.value = if (canClosePanoramicFollowup(task)) "" else "患者放弃拍摄"
        }

        // AI tasks get their own secondary sheet; any other task goes to secondaryTask.
        isAiTask(task) -> aiSecondaryTask.value = task
        else -> secondaryTask.value = task
    }
}

/**
 * Collects the abandon reason; while working, outside taps and both buttons are disabled. The
 * dialog does not check the reason itself; the onConfirm in TasksScreen rejects a blank one.
 */
@Composable
internal fun ParallelConsultationTaskAbandonDialog(
    reason: String,
    working: Boolean,
    onReasonChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    Dialog(
        onDismissRequest = {
            if (!working) {
                onDismiss()
            }
        }
    ) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
            val focus = LocalFocusManager.current
            TaskDialogFrame(top = {
                TaskDialogHeader(title = "放弃任务单") {
                    TaskDialogIconButton(
                        HopuWorkbenchIcons.Close,
                        "关闭",
                        enabled = !working,
                        onClick = {
                            focus.clearFocus()
                            onDismiss()
                        }
                    )
                }
            }, bottom = {
                TaskDialogActions {
                    TaskDialogSecondaryButton(
                        "取消",
                        enabled = !working,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            focus.clearFocus()
                            onDismiss()
                        }
                    )
                    TaskDialogPrimaryButton(
                        if (working) "正在提交..." else "确认放弃",
                        enabled = !working,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            focus.clearFocus()
                            onConfirm()
                        }
                    )
                }
            }, content = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("确认放弃该并行就诊任务单？", fontSize = 14.sp, lineHeight = 20.sp)
                    TaskDialogLabeledArea("放弃原因（必填）") {
                        // Pressing done on the keyboard confirms, the same as the primary button.
                        TaskDialogFormTextArea(
                            value = reason,
                            onValueChange = onReasonChange,
                            placeholder = "请输入放弃原因",
                            height = 148.dp,
                            enabled = !working,
                            onDone = {
                                focus.clearFocus()
                                onConfirm()
                            }
                        )
                    }
                }
            })
        }
    }
}

/**
 * Only a HopuApiException flagged as a completion conflict yields text: the trimmed server message
 * gets a list-updated suffix, and an empty one is replaced by a default already-completed message.
 */
internal fun visitTaskConflictMessage(error: Throwable?): String? {
    val apiException = error as? HopuApiException ?: return null
    if (!apiException.isVisitTaskCompletionConflict) {
        return null
    }
    val message = apiException.message.trim()
    return if (message.isEmpty()) {
        "该任务已由其他人完成，列表已更新"
    } else {
        "$message，列表已更新"
    }
}

/**
 * Maps a next-step value to a decision code: consultation to enter, checkout_departure to skip,
 * and anything else, null included, to null.
 */
internal fun String?.toConsultationDecision(): String? = when (this) {
    "consultation" -> "enter"
    "checkout_departure" -> "skip"
    else -> null
}

/**
 * Lets the user choose whose tasks to list; onSelect receives an owner string, or null for all.
 */
@Composable
fun TaskOwnerSelectionDialog(
    ownOwner: String,
    ownerOptions: List<String>,
    selectedOwner: String?,
    isLoading: Boolean,
    loadError: String?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit
) {
    // Example: with ownOwner X and staff names X and Y, the options are the self label with X, the
    // all label with null, then Y with Y; the user's own name is left out of the staff part so it
    // appears once.
    val options = buildList<Pair<String, String?>> {
        if (ownOwner.isNotBlank()) {
            add("本人" to ownOwner)
        }
        add("全部" to null)
        ownerOptions
            .filter { owner -> owner != ownOwner }
            .forEach { owner -> add(owner to owner) }
    }
    // The platform default width is off, so the dialog's width comes from fillMaxWidth with 20 dp
    // of side padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // TaskOwnerSelectionDialogContent returns a content lambda, which is invoked with the
            // BoxWithConstraints scope.
            TaskOwnerSelectionDialogContent(
                isLoading = isLoading,
                loadError = loadError,
                rows = options,
                onRetry = onRetry,
                onSelect = onSelect,
                selectedOwner = selectedOwner
            )(this)
        }
    }
}

/**
 * One switchboard row of the task screen: recording status, elapsed time,
 * patient and owner details, and the action buttons for a parallel recording.
 */
@Composable
internal fun SwitchboardRow(
    task: HopuTaskDTO,
    state: ParallelRecordingRowState,
    audioLevel: Float,
    message: String?,
    kindTag: String?,
    requiresConsultationDecision: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onComplete: () -> Unit,
    onEnterConsultation: () -> Unit,
    onSkipConsultation: () -> Unit,
    canAbandon: Boolean = false,
    onAbandon: () -> Unit = {}
) {
    // Keyed by task id, so a list slot reused for another task starts without a pending stop
    // confirmation.
    val stopConfirmState = remember(task.id) { mutableStateOf(false) }
    // isActive covers recording, paused and interrupted; stopEnabled instead covers recording,
    // starting and interrupted, the states in which the border and the stop button are emphasised.
    val isActive = state is ParallelRecordingRowState.Recording ||
        state is ParallelRecordingRowState.Paused ||
        state is ParallelRecordingRowState.Interrupted
    // 录音中 / 启动中 / 中断待恢复时卡片描边加粗，"结束"按钮突出显示；
    // 点击"结束"先弹确认框，防止误触直接断段。
    val stopEnabled = state is ParallelRecordingRowState.Recording ||
        state is ParallelRecordingRowState.Starting ||
        state is ParallelRecordingRowState.Interrupted
    // The confirmation shows only in an active state: a stop tap during Starting sets the flag,
    // but the dialog appears only once the state becomes Recording, Paused or Interrupted.
    if (stopConfirmState.value && isActive) {
        RecordingStopConfirmationDialog(
            onDismiss = { stopConfirmState.value = false },
            onConfirm = {
                stopConfirmState.value = false
                onStop()
            },
            messageOverride = "结束后这段录音会提交分析，不能再接着录。临时离开请点「暂停」。"
        )
    }
    // Each row state maps to one status label; the when lists every state and has no else branch.
    val statusText = when (state) {
        is ParallelRecordingRowState.Recording -> "录音中"
        is ParallelRecordingRowState.Starting -> "启动中"
        is ParallelRecordingRowState.Paused -> "已暂停"
        is ParallelRecordingRowState.Interrupted -> "等待恢复"
        is ParallelRecordingRowState.Stopped -> "已结束"
        is ParallelRecordingRowState.Completing -> "完成中"
        is ParallelRecordingRowState.Idle -> "未开始"
    }
    // Live states use the primary color, paused uses warm gray, stopped and completing use the
    // success color, and idle uses light gray.
    val statusColor = when (state) {
        is ParallelRecordingRowState.Recording,
        is ParallelRecordingRowState.Starting -> hopuPrimary
        is ParallelRecordingRowState.Interrupted -> hopuPrimary
        is ParallelRecordingRowState.Paused -> hopuWarmGray
        is ParallelRecordingRowState.Stopped -> hopuSuccess
        is ParallelRecordingRowState.Completing -> hopuSuccess
        is ParallelRecordingRowState.Idle -> hopuWarmGrayLight
    }
    // Seconds render as mm:ss: 125 gives 02:05, and 6000 gives 100:00 because minutes are not
    // wrapped into hours. States without elapsed time show --:--.
    val elapsedText = state.elapsedSecondsOrNull?.let { "%02d:%02d".format(it / 60, it % 60) } ?: "--:--"

    // The border is 2 dp and stronger while stopEnabled, otherwise 1 dp and faint; test tags carry
    // the task id so each row can be found.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(
                if (stopEnabled) 2.dp else 1.dp,
                if (stopEnabled) hopuPrimary.copy(alpha = 0.55f) else hopuPrimary.copy(alpha = 0.20f),
                RoundedCornerShape(18.dp)
            )
            .padding(12.dp)
            .testTag("todo.switchboard.row.${task.id}"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // row 1：状态胶囊（左起）+ 类型标签 + 实时计时（右）
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = statusText,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(statusColor)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("todo.switchboard.status.${task.id}")
            )
            // The kind tag shows only when it is non-blank.
            if (!kindTag.isNullOrBlank()) {
                Text(
                    text = kindTag,
                    style = MaterialTheme.typography.labelSmall,
                    color = hopuWarmGrayDeep,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(hopuWarmGrayLight.copy(alpha = 0.35f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                        .testTag("todo.switchboard.kind.${task.id}")
                )
            }
            // The weighted spacer pushes the timer to the right end.
            Spacer(Modifier.weight(1f))
            Text(
                text = elapsedText,
                color = statusColor,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(statusColor.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .testTag("todo.switchboard.elapsed.${task.id}")
            )
        }

        // row 2：患者 + 负责人（两 info blocks）
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Blank or missing names show fallback text, so both blocks keep the same shape.
            SwitchboardInfoBlock(
                icon = IosSymbols.Person,
                title = "患者",
                value = task.patientName?.takeIf(String::isNotBlank) ?: "未关联患者",
                modifier = Modifier.weight(1f)
            )
            SwitchboardInfoBlock(
                icon = IosSymbols.Group,
                title = "负责人",
                value = task.owner?.takeIf(String::isNotBlank) ?: "—",
                modifier = Modifier.weight(1f)
            )
        }

        // row 3：元信息行（病历号 / 激活时间 / 截止）+ 录音时的音量条
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Only the parts that are present are joined with a dot separator; times go through
            // switchboardClockText, so values that cannot be parsed are dropped. With nothing
            // present the text is empty.
            val metaLine = listOfNotNull(
                task.medicalRecordNo?.takeIf(String::isNotBlank)?.let { "病历号 $it" },
                switchboardClockText(task.activatedAt)?.let { "$it 激活" },
                switchboardClockText(task.deadlineAt)?.let { "截止 $it" }
            ).joinToString(" · ")
            Text(
                text = metaLine,
                style = MaterialTheme.typography.bodySmall,
                color = hopuWarmGray
            )
            // The level bars show only while recording; the bars clamp the level to 0..1
            // themselves.
            if (state is ParallelRecordingRowState.Recording) {
                SwitchboardLevelBars(level = audioLevel)
            }
        }

        // A blank message is treated as none.
        message?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = hopuWarmGray,
                modifier = Modifier.testTag("todo.switchboard.message.${task.id}")
            )
        }

        // 操作按钮行：按当前状态给出的动作逐个渲染。
        val actions = parallelRecordingActions(state, requiresConsultationDecision)
        // 放弃按钮只跟随「开始」按钮，且仅在 canAbandon 时显示。
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // parallelRecordingActions decides which buttons appear for this state and decision
            // requirement; each button takes an equal share of the row through weight.
            actions.forEach { action ->
                when (action) {
                    ParallelRecordingAction.START -> {
                        TodoVisitActionButton(
                            "开始",
                            IosSymbols.Mic,
                            hopuSuccess,
                            filled = true,
                            onClick = onStart,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("todo.switchboard.start.${task.id}")
                        )
                        // The abandon button exists only next to start, so it is offered only when
                        // start is among the actions and canAbandon is set.
                        if (canAbandon) {
                            TodoVisitActionButton(
                                "放弃",
                                IosSymbols.Close,
                                hopuWarmGrayDeep,
                                filled = false,
                                onClick = onAbandon,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("todo.switchboard.abandon.${task.id}")
                            )
                        }
                    }
                    ParallelRecordingAction.PAUSE -> TodoVisitActionButton(
                        "暂停",
                        IosSymbols.PauseCircle,
                        hopuPrimary,
                        filled = false,
                        onClick = onPause,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.pause.${task.id}")
                    )
                    ParallelRecordingAction.RESUME -> TodoVisitActionButton(
                        "继续",
                        IosSymbols.PlayCircle,
                        hopuSuccess,
                        filled = true,
                        onClick = onResume,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.resume.${task.id}")
                    )
                    // Stop never stops directly: it raises the confirmation flag, and onStop runs
                    // from the dialog.
                    ParallelRecordingAction.STOP -> TodoVisitActionButton(
                        "结束",
                        IosSymbols.Stop,
                        if (stopEnabled) hopuPrimary else hopuWarmGrayDeep,
                        filled = stopEnabled,
                        onClick = { stopConfirmState.value = true },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.stop.${task.id}")
                    )
                    ParallelRecordingAction.COMPLETE -> TodoVisitActionButton(
                        "完成",
                        IosSymbols.Check,
                        hopuSuccess,
                        filled = true,
                        onClick = onComplete,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.complete.${task.id}")
                    )
                    ParallelRecordingAction.ENTER_CONSULTATION -> TodoVisitActionButton(
                        "进入咨询",
                        IosSymbols.Check,
                        hopuSuccess,
                        filled = true,
                        onClick = onEnterConsultation,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.enterConsultation.${task.id}")
                    )
                    ParallelRecordingAction.SKIP_CONSULTATION -> TodoVisitActionButton(
                        "跳过咨询",
                        IosSymbols.ArrowForward,
                        hopuWarmGrayDeep,
                        filled = false,
                        onClick = onSkipConsultation,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.skipConsultation.${task.id}")
                    )
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Row hint text for each state; Idle yields null.
 */
internal fun switchboardStateMessage(state: ParallelRecordingRowState): String? {
    return when (state) {
        is ParallelRecordingRowState.Idle -> null
        is ParallelRecordingRowState.Starting -> "正在启动录音..."
        is ParallelRecordingRowState.Recording -> "录音中，可随时暂停或切换到其他患者"
        is ParallelRecordingRowState.Paused -> "已暂停，点击继续接着录"
        is ParallelRecordingRowState.Interrupted -> "录音被系统中断，正在等待恢复"
        is ParallelRecordingRowState.Stopped -> "录音已关联，等待完成"
        is ParallelRecordingRowState.Completing -> "正在上传录音并完成咨询…"
    }
}

/**
 * Formats a server timestamp as HH:mm in the Asia/Shanghai zone; null, blank or unparseable input
 * gives null.
 */
internal fun switchboardClockText(iso: String?): String? {
    val raw = iso?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Instant.parse is tried first, then OffsetDateTime for strings it rejects. Example: a
    // timestamp at 01:30 UTC shows as 09:30, since that zone is eight hours ahead of UTC.
    val instant = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return null
    val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Shanghai"))
    return formatter.format(instant)
}

/**
 * Draws five bars whose heights follow the audio level.
 */
@Composable
private fun SwitchboardLevelBars(level: Float) {
    // Fixed per-bar base heights; at level 0.5 the factor is 1.0 and the bars are exactly these
    // heights in dp.
    val baseHeights = listOf(5f, 11f, 7f, 12f, 4f)
    Row(
        modifier = Modifier.height(12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // At level 0 the factor is 0.5, so 5 becomes 3 after the floor, 11 becomes 5.5 and 4
        // becomes 3; at level 1 the factor is 1.5, so 12 becomes 18.
        baseHeights.forEach { h ->
            // Each bar grows with the clamped level, never shorter than 3dp.
            val scaled = (h * (0.5f + level.coerceIn(0f, 1f))).coerceAtLeast(3f)
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(scaled.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(hopuPrimary),
            )
        }
    }
}

// Draws a small icon badge beside a title and a single-line value.
@Composable
private fun SwitchboardInfoBlock(
    icon: Int,
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val blockShape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .clip(blockShape)
            .background(hopuSecondary.copy(alpha = .6f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(hopuPrimary.copy(alpha = .12f)),
            contentAlignment = Alignment.Center,
        ) {
            HopuIcon(icon, null, Modifier.size(12.dp), hopuPrimary)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.labelSmall,
                color = hopuWarmGray,
            )
            // One line with an ellipsis keeps long values from making the block taller.
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = hopuInk,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The Tasks module (待办任务): status tabs with counts, category, journey window, patient keyword and
 * owner filters over a paged task list; each card's actions open the dialogs below, which call the
 * server and refresh the list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TasksScreen(
    session: AppSession,
    selectedSwitchboardOn: Boolean,
    switchboardConsultationTenantEnabled: Boolean,
    switchboardDoctorTenantEnabled: Boolean,
    onSelectedSwitchboardOnChange: (Boolean, Boolean) -> Unit,
    onSwitchboardExitBlocked: () -> Unit,
    assistRecordingTenantEnabled: Boolean,
    onAssistRecordingTenantEnabledChange: (Boolean) -> Unit,
    selectedTaskOwner: String,
    taskOwnerDialogOpen: Boolean,
    onSelectedTaskOwnerChange: (String) -> Unit,
    onTaskOwnerDialogOpenChange: (Boolean) -> Unit,
    taskPushRoute: TaskPushRoute?,
    onOpenTaskPushRoute: (TaskPushRoute) -> Unit,
    onTaskPushRouteConsumed: (TaskPushRoute) -> Unit,
    onOpenRecordingCenter: (RecordingState, String?, String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The normal list's scroll state, used to jump to the top when a pushed task arrives.
    val listState = rememberLazyListState()
    // Filters.
    val selectedTab = remember { mutableStateOf(TaskTab.Today) }
    val selectedVisitStatus = remember { mutableStateOf(VisitTaskStatusFilter.All) }
    val selectedCategory = remember { mutableStateOf<TaskCategoryFilter?>(null) }
    val selectedJourneyWindow = remember { mutableStateOf<JourneyWindow?>(null) }
    // The custom journey window defaults to tomorrow through seven days from today, evaluated once
    // when first remembered.
    val customJourneyStart = remember { mutableStateOf(LocalDate.now().plusDays(1)) }
    val customJourneyEnd = remember { mutableStateOf(LocalDate.now().plusDays(7)) }
    // Typed text stays in rawPatientKeyword; appliedPatientKeyword feeds the query key, and the
    // search action and button copy the trimmed raw text into it. TasksScreenRawKeywordChanged
    // also receives both.
    val rawPatientKeyword = remember { mutableStateOf("") }
    val appliedPatientKeyword = remember { mutableStateOf("") }
    // The list and its paging.
    val rows = remember { mutableStateOf<List<HopuTaskDTO>>(emptyList()) }
    val taskTotal = remember { mutableIntStateOf(0) }
    val taskStatusCounts = remember { mutableStateOf<HopuTaskStatusCountsDTO?>(null) }
    // Offset of the next page: the server's offset plus the item count of the last page received.
    val nextTaskOffset = remember { mutableIntStateOf(0) }
    val hasMoreTasks = remember { mutableStateOf(false) }
    // loading drives the empty-list state; isRefreshingTasks marks a reload while rows are still
    // shown.
    val loading = remember { mutableStateOf(true) }
    val isRefreshingTasks = remember { mutableStateOf(false) }
    val isLoadingMoreTasks = remember { mutableStateOf(false) }
    val taskLoadError = remember { mutableStateOf<String?>(null) }
    // Key of the query whose results may be applied; responses for any other key are dropped.
    val activeTaskQueryKey = remember { mutableStateOf("") }
    // Bumping refresh reloads the first page and re-reads the recording queue, since both are
    // keyed on it.
    val refresh = remember { mutableIntStateOf(0) }
    // Dialog and action state.
    val selected = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val confirmingVisitTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val confirmingVisitTaskAction = remember { mutableStateOf<VisitTaskAction?>(null) }
    val visitTaskReason = remember { mutableStateOf("") }
    val visitTaskActionError = remember { mutableStateOf<String?>(null) }
    val panoramicTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val panoramicTaskPreview = remember { mutableStateOf<HopuPanoramicCandidatePreviewDTO?>(null) }
    val panoramicTaskChooserOpen = remember { mutableStateOf(false) }
    val panoramicBusyNotice = remember { mutableStateOf<PanoramicBusyNotice?>(null) }
    val panoramicReturnToDetail = remember { mutableStateOf(false) }
    val submittingPanoramicSelectionTaskId = remember { mutableStateOf<String?>(null) }
    val panoramicSelectedId = remember { mutableStateOf("") }
    val panoramicNextBatchLoading = remember { mutableStateOf(false) }
    val pendingPanoramicConsultationTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val selectedConsultantId = remember { mutableStateOf("") }
    val consultantDecisionTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val consultantDecisionWorking = remember { mutableStateOf(false) }
    // Marks a consultant picker opened for a parallel check-in, whose confirm calls
    // completeGrowthTask with only the consultant.
    val consultantDecisionIsParallelCheckin = remember { mutableStateOf(false) }
    val consultationDecisionSubmittingTaskId = remember { mutableStateOf<String?>(null) }
    val recordingTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val claimRecording = remember { mutableStateOf<com.lorvetec.workbench.android.api.HopuRecordingDTO?>(null) }
    val claimRecordingImpacts = remember {
        mutableStateOf<com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO?>(null)
    }
    val claimTranscriptSegments = remember {
        mutableStateOf<List<com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO>>(emptyList())
    }
    val aiCompletingTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val aiIgnoringTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val aiActionSubmitting = remember { mutableStateOf(false) }
    val completionFeedbackMode = remember { mutableStateOf(TaskCompletionFeedbackMode.Text) }
    val completionFeedbackText = remember { mutableStateOf("") }
    val completingTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val ignoringTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val parallelAbandonTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val parallelAbandonReason = remember { mutableStateOf("") }
    val parallelTransferTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val completionDetailTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val intraoralCaptureTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val checkoutWecomTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val fullMouthReportTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val fullMouthConfirmTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val fullMouthEnabled = remember { mutableStateOf(false) }
    // Tenant flags are read once when the screen enters composition; on failure fullMouthEnabled
    // stays false and the switchboard callback is not called.
    LaunchedEffect(Unit) {
        runCatching { session.api.currentTenant() }.onSuccess {
            fullMouthEnabled.value = it.fullMouthEnabled
            onSelectedSwitchboardOnChange(it.parallelConsultationSwitchboardEnabled, it.doctorSwitchboardEnabled)
        }
    }
    val taskFullMouth = remember { mutableStateOf<com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO?>(null) }
    val panoramicSyncJob = remember {
        mutableStateOf<com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO?>(null)
    }
    val actionLoadingTaskId = remember { mutableStateOf<String?>(null) }
    val staff = remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    // Local recordings of this device; a parallel consultation may be abandoned only while none is running.
    // While the switchboard is on, the rows follow the recording service's queue.
    val switchboardTick = remember { mutableIntStateOf(0) }
    // While the switchboard is selected this ticks every 500 ms; toggling restarts the effect, and
    // with the value false the loop does not run.
    LaunchedEffect(selectedSwitchboardOn) {
        while (selectedSwitchboardOn) {
            // The delay runs under Dispatchers.IO, and the tick is written back on the effect's
            // own context.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { delay(500) }
            switchboardTick.intValue += 1
        }
    }
    // The queue is read again from RecordingUploadStore whenever the tick or the refresh changes,
    // so switchboard rows, effects and checks see a snapshot at most about half a second old.
    val switchboardQueue = remember(refresh.intValue, switchboardTick.intValue) { RecordingUploadStore(context).read() }
    // Row messages keyed by task id; the switchboard helpers write and remove entries.
    val switchboardMessages = remember { mutableStateMapOf<String, String>() }
    // Id of the task whose start or resume awaits confirmation; while it is non-null, further
    // starts and resumes are ignored.
    val switchboardStartingTaskId = remember { mutableStateOf<String?>(null) }
    val switchboardCompletingTaskId = remember { mutableStateOf<String?>(null) }
    val switchboardAlertMessage = remember { mutableStateOf<String?>(null) }
    val switchboardPendingPermissionTask = remember { mutableStateOf<HopuTaskDTO?>(null) }
    val switchboardAudioLevel = remember { mutableFloatStateOf(0f) }
    val pendingConsultantRecording = remember { mutableStateOf<PendingConsultantRecordingDecision?>(null) }
    // The microphone grant starts the task that asked for it.
    val switchboardPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val task = switchboardPendingPermissionTask.value ?: return@rememberLauncherForActivityResult
        // The pending task is cleared before acting, so a second result with no pending task is
        // ignored.
        switchboardPendingPermissionTask.value = null
        // A grant runs the same start path as a tap with permission already held; a denial writes
        // a settings hint on that row.
        if (granted) switchboardStartGranted(session, switchboardMessages, switchboardStartingTaskId, context, task)
        else switchboardMessages[task.id] = "没有录音权限，请在系统设置中开启麦克风权限后重试。"
    }
    // A start or resume is done once the service reports the task's recording running.
    LaunchedEffect(switchboardQueue, switchboardStartingTaskId.value) {
        // Reruns for each fresh queue read and each change of the starting id; once the task's
        // snapshot reaches RECORDING the id is cleared, which lifts the double-tap guard.
        val id = switchboardStartingTaskId.value ?: return@LaunchedEffect
        if (switchboardQueue.parallelRecordingSnapshot(id)?.phase == ParallelRecordingPhase.RECORDING)
            switchboardStartingTaskId.value = null
    }
    val staffLoading = remember { mutableStateOf(false) }
    val staffError = remember { mutableStateOf<String?>(null) }
    val staffReload = remember { mutableIntStateOf(0) }

    // The query the list shows; any change starts over from the first page.
    val taskView = when (selectedTab.value) {
        // Each tab maps to the view name the server expects.
        TaskTab.Today -> "today"
        TaskTab.Journey -> "journey"
        TaskTab.Completed -> "completed"
    }
    val effectiveCategory = selectedCategory.value?.value
    val taskVisitStatus = when (selectedVisitStatus.value) {
        VisitTaskStatusFilter.All -> null
        VisitTaskStatusFilter.InProgress -> "in_progress"
        VisitTaskStatusFilter.Waiting -> "waiting"
    }
    val effectiveKeyword = appliedPatientKeyword.value.trim().takeIf { it.isNotEmpty() }
    // The journey date range applies only on the Journey tab; a window chosen earlier is kept but
    // not sent on other tabs.
    val journeyDueRange = selectedJourneyWindow.value?.takeIf { selectedTab.value == TaskTab.Journey }
        ?.serverDueRange(customJourneyStart.value, customJourneyEnd.value)
    val requestOwner = selectedTaskOwner
    // Assist mode is fixed off here, and pages hold 20 tasks.
    val assistOn = false
    val taskPageSize = 20
    // Every filter sent to the server is joined into one key, with null parts written as the text
    // null. Any filter change gives a new key, which restarts the first-page load.
    val taskQueryKey = listOf(
        requestOwner,
        taskView,
        effectiveCategory,
        taskVisitStatus,
        effectiveKeyword,
        journeyDueRange,
    ).joinToString("|")

    // Id of the task opened from a push, kept on top across reloads.
    val pushedTaskId = remember { mutableStateOf<String?>(null) }
    // Restarts on a new query key or a refresh; the restart cancels the previous load.
    LaunchedEffect(taskQueryKey, refresh.intValue) {
        // Marking this key active makes older responses, including in-flight pages from
        // loadMoreTasks, be discarded.
        activeTaskQueryKey.value = taskQueryKey
        // A refresh keeps the rows on screen until the first page replaces them.
        if (rows.value.isEmpty()) loading.value = true else isRefreshingTasks.value = true
        taskLoadError.value = null
        runCatching {
            session.api.tasks(
                requestOwner.takeIf { it.isNotBlank() },
                taskView,
                effectiveCategory,
                taskVisitStatus,
                null,
                effectiveKeyword,
                journeyDueRange?.first,
                journeyDueRange?.second,
                assistOn,
                taskPageSize,
                0,
            )
        }.onSuccess { response ->
            if (activeTaskQueryKey.value != taskQueryKey) return@onSuccess
            // A pushed task stays on top when the list loads after it.
            rows.value = (
                rows.value.filter { it.id == pushedTaskId.value } +
                    response.items.filter { it.kind != "voiceprint" }
                        .filter { !it.taskStatus.equals("skipped", ignoreCase = true) }
                        .filter { !it.status.equals("skipped", ignoreCase = true) }
            ).distinctBy { it.id }
            taskTotal.intValue = response.total
            // Unlike paging, a first page without status counts clears the previous counts.
            taskStatusCounts.value = response.statusCounts
            nextTaskOffset.intValue = response.offset + response.items.size
            // Same end rule as loadMoreTasks: stop at the total or on an empty page.
            hasMoreTasks.value = nextTaskOffset.intValue < response.total && response.items.isNotEmpty()
        }.onFailure {
            // runCatching also catches cancellation; rethrowing it lets a superseded load stop
            // without writing an error or resetting the flags below.
            if (it is CancellationException) throw it
            taskLoadError.value = it.message?.takeIf { message -> message.isNotBlank() } ?: "待办加载失败，请稍后重试"
        }
        // All three loading flags are reset, including a paging flag left set by a page for an
        // abandoned query.
        loading.value = false
        isRefreshingTasks.value = false
        isLoadingMoreTasks.value = false
    }

    // A tapped task push (or the assistant's route) brings its task to the top of the list and opens it.
    LaunchedEffect(taskPushRoute?.id, taskPushRoute?.openedAtMs) {
        // Keyed by route id and open time, so opening the same route again fetches it again.
        val route = taskPushRoute ?: return@LaunchedEffect
        runCatching { session.api.task(route.taskId) }
            .onSuccess { task ->
                pushedTaskId.value = task.id
                // The fetched task replaces any copy in the list and goes first; the first-page
                // load keeps it there through pushedTaskId.
                rows.value = listOf(task) + rows.value.filterNot { it.id == task.id }
                // scrollToItem suspends until the list is at the top, where the task now is.
                listState.scrollToItem(0)
                if (route.opensDetail) selected.value = task
                // The route is reported consumed only after success; on failure only the error
                // banner changes.
                onTaskPushRouteConsumed(route)
            }
            .onFailure {
                if (it is CancellationException) throw it
                visitTaskActionError.value = it.message ?: "推送的任务加载失败"
            }
    }

    // The owner picker and the transfer dialog list the clinic's staff.
    LaunchedEffect(
        taskOwnerDialogOpen || parallelTransferTask.value != null || consultantDecisionTask.value != null,
        staffReload.intValue,
    ) {
        // Staff load only while the owner picker, the transfer dialog or the consultant picker is
        // open; the key is the combined condition, so opening a second one does not reload, and
        // staffReload forces a retry.
        if (!(taskOwnerDialogOpen || parallelTransferTask.value != null || consultantDecisionTask.value != null))
            return@LaunchedEffect
        staffLoading.value = true
        staffError.value = null
        runCatching { session.api.staff() }
            .onSuccess { staff.value = it }
            .onFailure { if (it is CancellationException) throw it; staffError.value = it.message ?: "负责人加载失败" }
        staffLoading.value = false
    }

    Column(Modifier.fillMaxSize().background(hopuBackground).testTag("todo.screen")) {
        // Missing counts are shown from a default counts object.
        val counts = taskStatusCounts.value ?: HopuTaskStatusCountsDTO()
        val currentStatusTab = TaskStatusTab.of(selectedTab.value, selectedVisitStatus.value)
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val onStatusTab = TasksScreenStatusTabSelected(selectedCategory, selectedTab, selectedVisitStatus)
            TaskStatusTab.entries.forEach { tab ->
                FilterChip(
                    selected = currentStatusTab == tab && selectedTab.value != TaskTab.Journey,
                    onClick = { onStatusTab(tab) },
                    label = { Text("${tab.title} ${tab.countOf(counts)}") },
                    modifier = Modifier.testTag("todo.status.${tab.name}"),
                )
            }
            // Choosing Journey sets the window to a week when none was chosen, so the first
            // journey query carries a window.
            FilterChip(selected = selectedTab.value == TaskTab.Journey,
                onClick = {
                    selectedTab.value = TaskTab.Journey
                    if (selectedJourneyWindow.value == null) selectedJourneyWindow.value = JourneyWindow.Week
                },
                label = { Text(TaskTab.Journey.title) }, modifier = Modifier.testTag("todo.tab.Journey"))
        }
        if (selectedTab.value == TaskTab.Journey) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                JourneyWindow.entries.forEach { window ->
                    FilterChip(
                        selected = selectedJourneyWindow.value == window,
                        onClick = TasksScreenJourneyWindowSelected(window, selectedJourneyWindow),
                        label = { Text(window.title) },
                        modifier = Modifier.testTag("todo.journey.${window.name}"),
                    )
                }
            }
            // The date fields appear only for the custom window.
            if (selectedJourneyWindow.value == JourneyWindow.Custom) {
                val onStart = TasksScreenCustomJourneyStartChanged(customJourneyStart, customJourneyEnd)
                val onEnd = TasksScreenCustomJourneyEndChanged(customJourneyEnd)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    JourneyDateField("开始", customJourneyStart.value, "todo.journey.start", onStart, Modifier.weight(1f))
                    JourneyDateField("结束", customJourneyEnd.value, "todo.journey.end", onEnd, Modifier.weight(1f))
                }
            }
        }
        // The category row appears only for status tabs that allow it.
        if (currentStatusTab.showsCategoryFilter) {
            val onCategory = TasksScreenCategorySelected(selectedCategory)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FilterChip(
                    selected = selectedCategory.value == null,
                    onClick = { onCategory(null) },
                    label = { Text("全部类别") },
                    modifier = Modifier.testTag("todo.category.all"),
                )
                TaskCategoryFilter.visible.forEach { category ->
                    FilterChip(
                        selected = selectedCategory.value == category,
                        onClick = { onCategory(category) },
                        label = { Text(category.title) },
                        modifier = Modifier.testTag("todo.category.${category.name}"),
                    )
                }
            }
        }
        val onKeyword = TasksScreenRawKeywordChanged(rawPatientKeyword, appliedPatientKeyword)
        // The keyboard's search action and the trailing button both apply the trimmed text.
        OutlinedTextField(
            value = rawPatientKeyword.value,
            onValueChange = onKeyword,
            singleLine = true,
            placeholder = { Text("搜索患者姓名或病历号") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("todo.search"),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = { appliedPatientKeyword.value = rawPatientKeyword.value.trim() },
            ),
            trailingIcon = {
                TextButton(
                    onClick = { appliedPatientKeyword.value = rawPatientKeyword.value.trim() },
                    modifier = Modifier.testTag("todo.search.submit"),
                ) { Text("搜索") }
            },
        )
        // Tapping the error banner dismisses it.
        visitTaskActionError.value?.let { message ->
            Text(
                message,
                color = hopuDanger,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("todo.action.error")
                    .clickable { visitTaskActionError.value = null },
            )
        }
        val displayRows = rows.value
        // 串台模式: the tasks this role records side by side, each as a switchboard row.
        val switchboardKinds = switchboardKindsForRole(canonicalStaffRole(session.user?.role))
        // The role decides which task kinds can be switchboard rows. A task becomes a row when its
        // kind is visible for the role and tenant flags and it passes the parallel or the doctor
        // inclusion rule; both rules get whether the task is still open and whether the queue
        // holds a local session for it.
        val switchboardRows = displayRows.filter { task ->
            val hasLocalSession = switchboardQueue.parallelRecordingSnapshot(task.id) != null
            val pending = !isDoneTask(task)
            switchboardKindRowsVisible(
                switchboardTaskKindOf(task),
                switchboardKinds,
                switchboardConsultationTenantEnabled,
                switchboardDoctorTenantEnabled,
                hasLocalSession,
            ) &&
                (switchboardIncludesParallelTask(task.isParallelConsultation, task.actions, pending, hasLocalSession) ||
                    switchboardIncludesDoctorTask(
                        isDoctorRecordingTask(task),
                        pending,
                        task.actions.contains("record"),
                        hasLocalSession,
                    ))
        }
        // Switchboard mode depends on the user's choice, on whether either tenant flag is on, and
        // on whether the queue still holds unfinished switchboard sessions.
        val switchboardMode = switchboardEffective(
            selectedSwitchboardOn,
            switchboardConsultationTenantEnabled || switchboardDoctorTenantEnabled,
            switchboardQueue.unfinishedSwitchboardSessions().isNotEmpty(),
        )
        switchboardAlertMessage.value?.let { message ->
            Text(
                message,
                color = hopuDanger,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("todo.switchboard.notice")
                    .clickable { switchboardAlertMessage.value = null },
            )
        }
        // In switchboard mode only switchboard rows are shown; return@Column skips the normal list
        // with its paging and footer items.
        if (switchboardMode) {
            val switchboardContent = TaskScreenItemContent(
                switchboardRows,
                switchboardMessages,
                switchboardKinds.size > 1,
                scope,
                session,
                switchboardQueue,
                switchboardStartingTaskId,
                switchboardCompletingTaskId,
                switchboardAudioLevel,
                context,
                switchboardPermissionLauncher,
                switchboardAlertMessage,
                switchboardPendingPermissionTask,
                pendingConsultantRecording,
                selectedConsultantId,
                consultantDecisionTask,
                consultantDecisionWorking,
                visitTaskActionError,
                selected,
                recordingTask,
                refresh,
                parallelAbandonTask,
                parallelAbandonReason,
            )
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp).testTag("todo.switchboard.list"),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // An empty switchboard list shows loading text during the first load, otherwise an
                // empty hint.
                if (switchboardRows.isEmpty()) item {
                    EmptyTaskState(
                        message = if (loading.value) "正在加载…" else "暂无可串台录音的任务",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Rows are keyed by task id so each row's remembered stop-confirmation state
                // follows its task.
                itemsIndexed(switchboardRows, key = { _, task -> task.id }) { index, _ ->
                    switchboardContent(this, index)
                }
            }
            return@Column
        }
        // The normal list's row content receives the screen state it needs so each card can open
        // the dialogs below.
        val itemContent = TaskItemContent(
            displayRows,
            displayRows,
            hasMoreTasks,
            isRefreshingTasks,
            isLoadingMoreTasks,
            taskQueryKey,
            scope,
            loading,
            nextTaskOffset,
            taskLoadError,
            session,
            requestOwner,
            taskView,
            effectiveCategory,
            taskVisitStatus,
            effectiveKeyword,
            journeyDueRange,
            assistOn,
            taskPageSize,
            activeTaskQueryKey,
            rows,
            taskTotal,
            taskStatusCounts,
            panoramicTask,
            panoramicTaskPreview,
            fullMouthEnabled,
            switchboardQueue,
            consultationDecisionSubmittingTaskId,
            submittingPanoramicSelectionTaskId,
            fullMouthReportTask,
            fullMouthConfirmTask,
            selected,
            aiIgnoringTask,
            ignoringTask,
            confirmingVisitTask,
            confirmingVisitTaskAction,
            visitTaskReason,
            visitTaskActionError,
            panoramicTaskChooserOpen,
            panoramicBusyNotice,
            pendingPanoramicConsultationTask,
            selectedConsultantId,
            consultantDecisionTask,
            panoramicReturnToDetail,
            refresh,
            recordingTask,
            aiCompletingTask,
            completionFeedbackMode,
            completionFeedbackText,
            completingTask,
            parallelAbandonTask,
            parallelAbandonReason,
            consultantDecisionWorking,
            selectedTab,
            parallelTransferTask,
            completionDetailTask,
            intraoralCaptureTask,
            checkoutWecomTask,
        )
        LazyColumn(
            Modifier.fillMaxSize().testTag("todo.list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            if (displayRows.isEmpty()) {
                item { TasksScreenEmptyItem(loading, taskLoadError)(this) }
            } else {
                itemsIndexed(displayRows, key = TasksScreenItemKey) { index, task ->
                    // The task a tapped push opened is marked, so it can be found at the top.
                    Box(if (task.id == pushedTaskId.value) Modifier.testTag("todo.pushed.${task.id}") else Modifier) {
                        itemContent(this@itemsIndexed, index)
                    }
                    // Open tasks with a next-visit guide show a compact booking block below the
                    // card.
                    if (task.nextVisitGuide != null && !isDoneTask(task)) {
                        Box(Modifier.padding(horizontal = 20.dp)) {
                            // Saving updates only this row's feedback in place, without reloading
                            // the list; loadDetails fetches a task by id.
                            NextVisitBooking(
                                task = task,
                                onSave = { feedback ->
                                    val saved = session.api.saveNextVisitFeedback(task.id, feedback)
                                    rows.value = rows.value.map { row ->
                                        if (row.id == task.id) row.copy(nextVisitFeedback = saved) else row
                                    }
                                },
                                compact = true,
                                loadDetails = { id -> session.api.task(id) },
                            )
                        }
                    }
                }
                // While more pages exist, the last item is the load-more row built on the same
                // paging state; otherwise a loaded-all footer is shown.
                if (hasMoreTasks.value) {
                    item {
                        TaskScreenLoadMoreItem(
                            taskQueryKey,
                            scope,
                            hasMoreTasks,
                            loading,
                            isRefreshingTasks,
                            isLoadingMoreTasks,
                            nextTaskOffset,
                            taskLoadError,
                            session,
                            requestOwner,
                            taskView,
                            effectiveCategory,
                            taskVisitStatus,
                            effectiveKeyword,
                            journeyDueRange,
                            assistOn,
                            taskPageSize,
                            activeTaskQueryKey,
                            rows,
                            taskTotal,
                            taskStatusCounts,
                        )(this)
                    }
                } else {
                    item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            TaskScreenLoadedAllItem(false, emptyList(), taskTotal)(this@item)
                        }
                    }
                }
            }
        }
    }

    // Whose tasks: 本人, 全部 or a colleague.
    if (taskOwnerDialogOpen) {
        // The user's owner key, else their name, identifies the self option in the picker.
        val ownOwner = session.user?.ownerKey ?: session.user?.name.orEmpty()
        // Choosing all gives null, stored as an empty owner, which the list query then sends as no
        // owner filter.
        TaskOwnerSelectionDialog(
            ownOwner = ownOwner,
            ownerOptions = staff.value.map { it.name }.distinct(),
            selectedOwner = selectedTaskOwner,
            isLoading = staffLoading.value,
            loadError = staffError.value,
            onRetry = { staffReload.intValue += 1 },
            onDismiss = { onTaskOwnerDialogOpenChange(false) },
            onSelect = { owner ->
                onSelectedTaskOwnerChange(owner.orEmpty())
                onTaskOwnerDialogOpenChange(false)
            },
        )
    }

    // Check-in, cancel check-in, checkout departure, panoramic and intraoral confirmations.
    val visitTask = confirmingVisitTask.value
    val visitAction = confirmingVisitTaskAction.value
    // The confirmation dialog needs both the task and the action; clearing either one closes it.
    if (visitTask != null && visitAction != null) {
        // working compares this task with actionLoadingTaskId, which the other task dialogs share.
        val working = actionLoadingTaskId.value == visitTask.id
        // Only refusing a panoramic capture needs a reason.
        val needsReason = visitAction == VisitTaskAction.RefusePanoramic
        AlertDialog(
            onDismissRequest = {
                if (!working) {
                    confirmingVisitTask.value = null
                    confirmingVisitTaskAction.value = null
                }
            },
            modifier = Modifier.testTag("todo.visitAction.dialog"),
            title = { Text(visitAction.dialogTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(listOfNotNull(visitTask.patientName, visitTask.title).joinToString(" · "))
                    if (needsReason) {
                        OutlinedTextField(
                            visitTaskReason.value,
                            { visitTaskReason.value = it },
                            label = { Text("放弃原因") },
                            modifier = Modifier.fillMaxWidth().testTag("todo.visitAction.reason"),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !working,
                    modifier = Modifier.testTag("todo.visitAction.confirm"),
                    onClick = {
                        if (needsReason && visitTaskReason.value.isBlank()) {
                            // A blank reason is reported in the banner and nothing is sent.
                            visitTaskActionError.value = "请填写放弃原因"
                            return@TextButton
                        }
                        actionLoadingTaskId.value = visitTask.id
                        scope.launch {
                            // runVisitTaskAction performs the chosen action with the screen state
                            // it may update; the loading id is cleared after it returns.
                            runVisitTaskAction(
                                visitAction,
                                visitTask,
                                visitTaskReason,
                                session,
                                rows,
                                scope,
                                visitTaskActionError,
                                panoramicTask,
                                panoramicTaskPreview,
                                panoramicTaskChooserOpen,
                                panoramicBusyNotice,
                                confirmingVisitTask,
                                confirmingVisitTaskAction,
                                pendingPanoramicConsultationTask,
                                selectedConsultantId,
                                consultantDecisionTask,
                                panoramicReturnToDetail,
                                refresh,
                                consultantDecisionIsParallelCheckin,
                            )
                            actionLoadingTaskId.value = null
                        }
                    },
                ) { Text(if (working) "正在提交..." else visitAction.confirmTitle) }
            },
            dismissButton = {
                TextButton(
                    enabled = !working,
                    onClick = {
                        confirmingVisitTask.value = null
                        confirmingVisitTaskAction.value = null
                    },
                ) { Text("取消") }
            },
        )
    }

    // Completing an ordinary task with notes.
    completingTask.value?.let { task ->
        val working = actionLoadingTaskId.value == task.id
        // Completes an ordinary task with feedback text in the chosen mode.
        AlertDialog(
            onDismissRequest = { if (!working) completingTask.value = null },
            modifier = Modifier.testTag("todo.complete.dialog"),
            title = { Text("完成任务") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(task.title, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TaskCompletionFeedbackMode.entries.forEach { mode ->
                            FilterChip(
                                selected = completionFeedbackMode.value == mode,
                                onClick = { completionFeedbackMode.value = mode },
                                label = { Text(mode.title) },
                                modifier = Modifier.testTag("todo.complete.mode.${mode.name}"),
                            )
                        }
                    }
                    OutlinedTextField(
                        completionFeedbackText.value,
                        { completionFeedbackText.value = it },
                        label = { Text("跟进结果") },
                        modifier = Modifier.fillMaxWidth().height(120.dp).testTag("todo.complete.notes"),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !working,
                    modifier = Modifier.testTag("todo.complete.confirm"),
                    onClick = {
                        if (completionFeedbackText.value.isBlank()) {
                            // Blank feedback is refused before any request.
                            visitTaskActionError.value = "请填写跟进结果"
                            return@TextButton
                        }
                        actionLoadingTaskId.value = task.id
                        scope.launch {
                            // The trimmed notes are sent; completeTask receives the dialog,
                            // feedback and refresh state to update.
                            completeTask(
                                session,
                                task,
                                completionFeedbackText.value.trim(),
                                completionFeedbackMode,
                                completingTask,
                                completionFeedbackText,
                                refresh,
                                visitTaskActionError,
                            )
                            actionLoadingTaskId.value = null
                        }
                    },
                ) { Text(if (working) "正在提交..." else "确认完成") }
            },
            dismissButton = {
                TextButton(enabled = !working, onClick = { completingTask.value = null }) { Text("取消") }
            },
        )
    }

    // Ignoring an ordinary task (a visit task is skipped instead).
    ignoringTask.value?.let { task ->
        val working = actionLoadingTaskId.value == task.id
        // Ignoring confirms through ignoreTaskRequest, which receives the rows and the refresh
        // counter.
        AlertDialog(
            onDismissRequest = { if (!working) ignoringTask.value = null },
            modifier = Modifier.testTag("todo.ignore.dialog"),
            title = { Text("忽略这条任务？") },
            text = { Text(listOfNotNull(task.patientName, task.title).joinToString(" · ")) },
            confirmButton = {
                TextButton(enabled = !working, modifier = Modifier.testTag("todo.ignore.confirm"), onClick = {
                    actionLoadingTaskId.value = task.id
                    scope.launch {
                        ignoreTaskRequest(task, session, rows, ignoringTask, refresh, visitTaskActionError)
                        actionLoadingTaskId.value = null
                    }
                }) { Text(if (working) "正在提交..." else "确认忽略") }
            },
            dismissButton = { TextButton(enabled = !working, onClick = { ignoringTask.value = null }) { Text("取消") } },
        )
    }

    // AI tasks: the completion and ignore sheets.
    aiCompletingTask.value?.let { task ->
        AiTaskCompletionSheet(
            task,
            aiActionSubmitting.value,
            onDismiss = { aiCompletingTask.value = null },
        ) { result, channel ->
            aiActionSubmitting.value = true
            // An empty result is sent as null; aiActionSubmitting is raised before the launch and
            // passed on to completeAiTaskRequest.
            scope.launch {
                completeAiTaskRequest(
                    session,
                    task,
                    result.trim().takeIf { it.isNotEmpty() },
                    channel,
                    aiCompletingTask,
                    refresh,
                    visitTaskActionError,
                    aiActionSubmitting,
                )
            }
        }
    }
    aiIgnoringTask.value?.let { task ->
        AiTaskIgnoreSheet(
            task,
            aiActionSubmitting.value,
            onDismiss = { aiIgnoringTask.value = null },
        ) { reason, note, deferUntil ->
            aiActionSubmitting.value = true
            // Ignoring takes a reason, a note and a defer time, under the same submitting flag.
            scope.launch {
                ignoreAiTaskRequest(
                    session,
                    task,
                    reason,
                    note,
                    deferUntil,
                    aiIgnoringTask,
                    refresh,
                    visitTaskActionError,
                    aiActionSubmitting,
                )
            }
        }
    }

    // A visit task's recording: record, stop, then submit by the task's kind.
    recordingTask.value?.let { task ->
        TaskRecordingDialog(
            session,
            task,
            onDismiss = { recordingTask.value = null },
            onOpenRecording = { id ->
                recordingTask.value = null
                onOpenRecordingCenter(RecordingState.Archived, id, null)
            },
            onSubmit = { action, onFinished ->
                submitRecordingTask(
                    scope,
                    pendingConsultantRecording,
                    selectedConsultantId,
                    consultantDecisionTask,
                    consultantDecisionWorking,
                    session,
                    context,
                    visitTaskActionError,
                    selected,
                    recordingTask,
                    refresh,
                    task,
                    "",
                    action.takeIf { it != "complete" },
                    null,
                    onFinished = onFinished,
                )
            },
        )
    }

    // A recording claim task: its recording opens in the Recordings module's detail, binding a patient.
    val claimSelected = selected.value?.takeIf { isRecordingClaimTask(it) && !it.recordingId.isNullOrBlank() }
    // When a claim task with a recording is selected, its recording, impacts and transcript are
    // loaded; no recording afterwards is reported as a load failure.
    LaunchedEffect(claimSelected?.id) {
        val task = claimSelected ?: return@LaunchedEffect
        loadClaimRecording(session, task, claimRecording, claimRecordingImpacts, claimTranscriptSegments, selected)
        if (claimRecording.value == null) visitTaskActionError.value = "录音加载失败，请稍后重试"
    }
    // The loaded recording opens in binding mode; each bind or reload callback runs its request in
    // the screen scope.
    claimRecording.value?.let { recording ->
        RecordingDetailDialog(
            session,
            recording,
            claimRecordingImpacts.value,
            claimTranscriptSegments.value,
            rememberTenantPatientSourceOptions(session),
            emptyList(),
            emptyList(),
            emptyList(),
            RecordingCreatePatientDefaults(),
            bindingMode = true,
            initialSegmentId = null,
            initialStartSeconds = null,
            onDismiss = { claimRecording.value = null },
            onBindPatient = { patientId, scene, finish ->
                scope.launch {
                    // Binds the recording to an existing patient; refresh is passed along so the
                    // list can reload.
                    rebindRecordingTask(
                        session,
                        recording,
                        patientId,
                        scene,
                        finish,
                        claimRecording,
                        claimRecordingImpacts,
                        claimTranscriptSegments,
                        refresh,
                    )
                }
            },
            onCreatePatientAndBind = { payload, scene, finish ->
                scope.launch {
                    createPatientRebindTask(
                        session,
                        payload,
                        recording,
                        scene,
                        finish,
                        claimRecording,
                        claimRecordingImpacts,
                        claimTranscriptSegments,
                        refresh,
                    )
                }
            },
            onApplyProfileImpacts = { finish ->
                scope.launch { applyRecordingImpacts(session, recording, finish, claimRecordingImpacts) {} }
            },
            onReloadTranscript = { finish ->
                scope.launch { loadTranscriptPageTask(finish, recording, session, claimTranscriptSegments) }
            },
            onRetranscribe = { speakers, finish ->
                scope.launch {
                    // Retranscribing with the chosen speakers updates the claim's transcript
                    // segments.
                    retranscribeTimelineRecording(session, recording, speakers, finish, claimTranscriptSegments)
                }
            },
        )
    }

    // A tapped task's detail (spot checks, full-mouth records and claims have their own views).
    selected.value?.takeIf {
        // The detail sheet is skipped for spot checks, for full-mouth records other than
        // confirmations, and for the selected claim, each of which has its own view.
        it.spotCheck == null &&
            !(it.category == "full_mouth" && !isFullMouthConfirmTask(it)) &&
            it.id != claimSelected?.id
    }?.let { task ->
        VisitTaskDetailSheet(
            task,
            onDismiss = { selected.value = null },
            onOpenRecording = { id -> selected.value = null; onOpenRecordingCenter(RecordingState.Archived, id, null) },
            panoramicLabel = {
                TasksScreenPanoramicLabel(
                    task,
                    session,
                    submittingPanoramicSelectionTaskId,
                    panoramicTask.value,
                    panoramicTaskPreview.value,
                )
            },
            onResyncPanoramic = TasksScreenRetryPanoramic(
                task,
                session,
                scope,
                visitTaskActionError,
                panoramicTask,
                panoramicTaskPreview,
                panoramicTaskChooserOpen,
                panoramicBusyNotice,
                panoramicReturnToDetail,
                refresh,
            ),
            onClosePanoramic = ClosePanoramicPrompt(
                task,
                confirmingVisitTask,
                confirmingVisitTaskAction,
                visitTaskReason,
                selected,
            ),
            onRefusePanoramic = RefusePanoramicPrompt(
                task,
                confirmingVisitTask,
                confirmingVisitTaskAction,
                visitTaskReason,
                selected,
            ),
            onCancelCheckin = CancelCheckinPrompt(
                task,
                confirmingVisitTask,
                confirmingVisitTaskAction,
                visitTaskReason,
                selected,
            ),
        )
    }

    // Once a panoramic task's candidates are being read, they are fetched from its track for the chooser.
    LaunchedEffect(session.panoramicTrackPollingRevision, rows.value) {
        // Whenever the session's polling revision or the rows change, each distinct flow of a
        // panoramic task awaiting selection with no cached preview loads its candidates from the
        // track, one after another; failures other than cancellation are ignored.
        rows.value
            .filter { isPanoramicCaptureTask(it) && it.panoramicTrackStage == "awaiting_selection" }
            .mapNotNull { it.visitFlowId }
            .distinct()
            .filter { session.panoramicCandidatePreviewsByFlowId[it] == null }
            .forEach { flowId ->
                runCatching { session.loadPanoramicCandidatesFromTrack(flowId) }
                    .onFailure { if (it is CancellationException) throw it }
            }
    }

    // The panoramic chooser of a task's visit (the Visits module's picker): choose and sync, or fetch an earlier batch.
    val chooserTask = panoramicTask.value
    val chooserPreview = panoramicTaskPreview.value
    // The chooser needs the open flag, a task and a preview; its dismiss clears all three.
    if (panoramicTaskChooserOpen.value && chooserTask != null && chooserPreview != null) {
        val flowId = chooserTask.visitFlowId.orEmpty()
        // onDismissRequest does nothing, so back presses and outside taps leave the chooser open;
        // only its own dismiss closes it.
        Dialog(onDismissRequest = {}, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize().testTag("panoramic.candidate.sheet"), color = hopuBackground) {
                PanoramicCandidateDialogContent(
                    preview = chooserPreview,
                    selectedId = panoramicSelectedId,
                    selected = chooserPreview.candidates.firstOrNull { it.candidateId == panoramicSelectedId.value },
                    isConfirming = submittingPanoramicSelectionTaskId.value == chooserTask.id,
                    onDismiss = {
                        panoramicTaskChooserOpen.value = false
                        panoramicTask.value = null
                        panoramicTaskPreview.value = null
                    },
                    onConfirm = { candidate ->
                        submittingPanoramicSelectionTaskId.value = chooserTask.id
                        scope.launch {
                            // panoramicSelectionSync submits the chosen candidate for the flow and
                            // receives the chooser, job, refresh and error state; the submitting
                            // id marks the confirm as working.
                            panoramicSelectionSync(
                                session,
                                flowId,
                                candidate,
                                chooserPreview,
                                panoramicSyncJob,
                                panoramicTaskPreview,
                                panoramicTask,
                                panoramicTaskChooserOpen,
                                panoramicNextBatchLoading,
                                panoramicReturnToDetail,
                                selected,
                                refresh,
                                visitTaskActionError,
                                submittingPanoramicSelectionTaskId,
                            )
                        }
                    },
                    isLoadingNextBatch = panoramicNextBatchLoading.value,
                    earlierExhausted = session.panoramicTrack(flowId)?.earlierExhausted == true,
                    onNextBatch = {
                        when (
                            val outcome = session.tryBeginCandidateOperation(
                                chooserTask.id,
                                flowId,
                                chooserTask.patientName,
                            )
                        ) {
                            is HopuPanoramicCandidateBeginOutcome.Started -> {
                                // Fetching an earlier batch also claims the candidate operation;
                                // once claimed, the batch is loaded around the image date or, when
                                // that is missing, the target date.
                                panoramicNextBatchLoading.value = true
                                scope.launch {
                                    // TaskScreenPanoramicBatchAction returns an action that is
                                    // invoked at once inside the launch.
                                    TaskScreenPanoramicBatchAction(
                                        session,
                                        outcome.operation,
                                        flowId,
                                        chooserPreview.imageDate ?: chooserPreview.targetDate,
                                        panoramicTask,
                                        panoramicTaskPreview,
                                        panoramicTaskChooserOpen,
                                        refresh,
                                        visitTaskActionError,
                                        panoramicNextBatchLoading,
                                    )()
                                }
                            }
                            is HopuPanoramicCandidateBeginOutcome.Busy ->
                                showPanoramicBusy(panoramicBusyNotice, outcome.operation, chooserTask)
                        }
                    },
                )
            }
        }
    }

    // The consultation decision with a consultant: the picker the server asks for.
    consultantDecisionTask.value?.let { task ->
        ConsultantPickerDialog(
            staff = staff.value.filter { it.role.contains("咨询") || it.role.contains("consult") },
            loading = staffLoading.value,
            selectedId = selectedConsultantId.value,
            working = consultantDecisionWorking.value,
            onSelect = { selectedConsultantId.value = it },
            onDismiss = {
                consultantDecisionTask.value = null
                consultantDecisionIsParallelCheckin.value = false
            },
            onConfirm = {
                if (selectedConsultantId.value.isBlank()) {
                    // Confirming with no consultant chosen only shows a banner.
                    visitTaskActionError.value = "请选择咨询师"
                } else if (consultantDecisionIsParallelCheckin.value) {
                    // For a parallel check-in the choice goes straight to completeGrowthTask with
                    // only the consultant; success clears the picker and reloads the list.
                    consultantDecisionWorking.value = true
                    scope.launch {
                        runCatching {
                            session.api.completeGrowthTask(task.id, consultantUserId = selectedConsultantId.value)
                        }
                            .onSuccess {
                                consultantDecisionTask.value = null
                                consultantDecisionIsParallelCheckin.value = false
                                selectedConsultantId.value = ""
                                refresh.intValue += 1
                            }
                            .onFailure {
                                // On failure the picker stays open and a check-in error is shown.
                                visitTaskActionError.value = it.message?.takeIf { m -> m.isNotBlank() } ?: "签到失败，请稍后重试"
                            }
                        consultantDecisionWorking.value = false
                    }
                } else {
                    // Otherwise the choice is sent as an enter decision with the chosen
                    // consultant.
                    submitConsultationDecision(
                        scope,
                        selectedConsultantId,
                        consultantDecisionTask,
                        consultationDecisionSubmittingTaskId,
                        consultantDecisionWorking,
                        session,
                        selected,
                        selectedTab,
                        refresh,
                        visitTaskActionError,
                        task,
                        "enter",
                        selectedConsultantId.value,
                    )
                }
            },
        )
    }

    // Abandoning or transferring a parallel consultation.
    parallelAbandonTask.value?.let { task ->
        ParallelConsultationTaskAbandonDialog(
            reason = parallelAbandonReason.value,
            working = actionLoadingTaskId.value == task.id,
            onReasonChange = { parallelAbandonReason.value = it },
            onDismiss = { parallelAbandonTask.value = null },
            onConfirm = {
                val flowId = task.visitFlowId
                val consultationId = task.parallelConsultationId ?: task.id
                if (parallelAbandonReason.value.isBlank()) {
                    // A blank reason or a missing visit flow is refused in the banner without a
                    // request; the consultation id falls back to the task id.
                    visitTaskActionError.value = "请填写放弃原因"
                } else if (flowId.isNullOrBlank()) {
                    visitTaskActionError.value = "未找到就诊流程，无法放弃任务单"
                } else {
                    actionLoadingTaskId.value = task.id
                    scope.launch {
                        // abandonParallelConsultation receives the loading id, the reason state
                        // and the refresh counter.
                        abandonParallelConsultation(
                            session,
                            flowId,
                            consultationId,
                            parallelAbandonReason,
                            parallelAbandonTask,
                            visitTaskActionError,
                            actionLoadingTaskId,
                            refresh,
                        )
                    }
                }
            },
        )
    }
    parallelTransferTask.value?.let { task ->
        val working = actionLoadingTaskId.value == task.id
        Dialog(onDismissRequest = { if (!working) parallelTransferTask.value = null }) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                modifier = Modifier.testTag("todo.transfer.dialog"),
            ) {
                ParallelConsultationTransferContent(
                    staff = staff.value.filter {
                        // Transfer targets are active staff other than the current owner whose
                        // role text contains the consultant or doctor label.
                        it.active && it.name != task.owner && (it.role.contains("咨询") || it.role.contains("医生"))
                    },
                    working = working,
                    onDismiss = { parallelTransferTask.value = null },
                    onSelect = { staffId ->
                        actionLoadingTaskId.value = task.id
                        scope.launch {
                            transferTaskAction(
                                session,
                                task,
                                staffId,
                                parallelTransferTask,
                                visitTaskActionError,
                                actionLoadingTaskId,
                                refresh,
                            )
                        }
                    },
                )
            }
        }
    }

    // Completion detail and AI evidence; a spot check's verdict; the checkout WeCom QR.
    completionDetailTask.value?.let { task ->
        TaskCompletionDetailSheet(session, task, canOverride = canonicalStaffRole(session.user?.role) == "管理员",
            onDismiss = { completionDetailTask.value = null },
            onOpenEvidence = { recordingId, segmentId, _ ->
                completionDetailTask.value = null
                onOpenRecordingCenter(RecordingState.Archived, recordingId, segmentId)
            })
    }
    checkoutWecomTask.value?.let { task ->
        CheckoutWecomDialog(session, task, onDismiss = { checkoutWecomTask.value = null })
    }
    // A selected spot-check task opens the feedback sheet; submitting clears the selection and
    // reloads.
    selected.value?.takeIf { it.spotCheck != null }?.let { task ->
        SpotCheckFeedbackSheet(session, task, onDismiss = { selected.value = null }, onSubmitted = {
            selected.value = null
            refresh.intValue += 1
        })
    }

    // The full-mouth pages of a visit task: intraoral capture, the doctor's confirmation, the report, the record sheet.
    intraoralCaptureTask.value?.let { task ->
        ChairsideCaptureScreen(session, task, onDismiss = { intraoralCaptureTask.value = null }, onUploaded = {
            intraoralCaptureTask.value = null
            refresh.intValue += 1
        })
    }
    // The doctor's confirmation screen reloads the list once confirmed.
    fullMouthConfirmTask.value?.let { task ->
        FullMouthConfirmScreen(session, task, onDismiss = { fullMouthConfirmTask.value = null }, onConfirmed = {
            fullMouthConfirmTask.value = null
            refresh.intValue += 1
        })
    }
    fullMouthReportTask.value?.let { task ->
        FullMouthReportCoverScreen(session, task, onDismiss = { fullMouthReportTask.value = null })
    }
    // For a full-mouth record task other than a confirmation, the patient's records are loaded and
    // the one whose flow matches the task's visit flow is shown.
    val fullMouthRecordTask = selected.value?.takeIf { it.category == "full_mouth" && !isFullMouthConfirmTask(it) }
    LaunchedEffect(fullMouthRecordTask?.id) {
        // The sync job is reset whenever the selected record task changes.
        panoramicSyncJob.value = null
        // No patient id gives null; a failure other than cancellation shows a banner and clears
        // the selection.
        taskFullMouth.value = fullMouthRecordTask?.patientId?.let { id ->
            runCatching { session.api.patientFullMouthRecords(id) }
                .onFailure {
                    if (it is CancellationException) throw it
                    visitTaskActionError.value = it.message?.takeIf { m -> m.isNotBlank() } ?: "全口记录加载失败，请稍后重试"
                    selected.value = null
                }
                .getOrNull()
                ?.firstOrNull { it.flowId == fullMouthRecordTask.visitFlowId }
        }
    }
    // The sheet shows only while a record task is selected, so a record left from an earlier task
    // stays hidden.
    taskFullMouth.value?.takeIf { fullMouthRecordTask != null }?.let { record ->
        FullMouthRecordSheet(
            record,
            onDismiss = { taskFullMouth.value = null; selected.value = null },
            onUpdateToothTags = TaskScreenToothTagsSaver(scope, session, taskFullMouth),
            onRetryAnalysis = {
                TaskScreenPanoramicSyncAction(scope, taskFullMouth, session, panoramicSyncJob, visitTaskActionError)()
            },
            actionError = visitTaskActionError.value,
            analysisStatus = panoramicSyncJob.value?.stageLabel,
        )
    }
}

/** A date of the custom journey window, typed as yyyy-MM-dd; other text is ignored. */
@Composable
private fun JourneyDateField(
    label: String,
    value: LocalDate,
    tag: String,
    onChange: (LocalDate) -> Unit,
    modifier: Modifier,
) {
    // The text resets whenever the date value changes; partial typing stays local to the field.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Only text that parses as an ISO date reaches onChange; other input stays in the field but
    // changes nothing.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            runCatching { LocalDate.parse(typed.trim()) }.getOrNull()?.let(onChange)
        },
        singleLine = true,
        label = { Text(label) },
        modifier = modifier.testTag(tag),
    )
}

/** Picks the consultant the patient goes to when the server asks for one. */
@Composable
private fun ConsultantPickerDialog(
    staff: List<HopuStaffDTO>,
    loading: Boolean,
    selectedId: String,
    working: Boolean,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // While working, dismissal and both buttons are disabled.
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        modifier = Modifier.testTag("todo.consultant.dialog"),
        title = { Text("选择咨询师") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The loading text replaces the empty state; any staff already held still render
                // below it.
                if (loading) Text("正在加载咨询师…", color = hopuWarmGray)
                else if (staff.isEmpty()) EmptyState("暂无可选咨询师")
                staff.forEach { member ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !working) { onSelect(member.id) }
                            .padding(vertical = 8.dp)
                            .testTag("todo.consultant.option.${member.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Avatar(member.name)
                        Text(member.name, modifier = Modifier.weight(1f), color = hopuInk)
                        // A check icon marks the selected consultant.
                        if (member.id == selectedId) HopuIcon(IosSymbols.Check, null, Modifier.size(16.dp), hopuPrimary)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !working,
                onClick = onConfirm,
                modifier = Modifier.testTag("todo.consultant.confirm"),
            ) {
                Text(if (working) "正在提交..." else "进入咨询")
            }
        },
        dismissButton = { TextButton(enabled = !working, onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The checkout step: the visit's WeCom QR for the patient to add; it turns into a check once the patient has
 * added it.
 */
@Composable
private fun CheckoutWecomDialog(session: AppSession, task: HopuTaskDTO, onDismiss: () -> Unit) {
    // State is keyed by task id, so a different task starts fresh.
    val qr = remember(task.id) { mutableStateOf<HopuCheckoutWecomQrDTO?>(null) }
    val loading = remember(task.id) { mutableStateOf(true) }
    val bound = remember(task.id) { mutableStateOf(false) }
    val error = remember(task.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(task.id) {
        // Without a visit flow the dialog shows an error and no polling starts.
        val flowId = task.visitFlowId ?: run {
            error.value = "未找到就诊流程，无法生成二维码"
            loading.value = false
            return@LaunchedEffect
        }
        runCatching { session.api.prepareVisitFlowWecomQr(flowId) }
            .onSuccess {
                qr.value = it
                bound.value = it.bound
                // An unavailable QR sets an error, which also keeps the polling loop from running.
                if (!it.available) error.value = it.reason ?: "企业微信二维码暂不可用"
            }
            .onFailure {
                if (it is CancellationException) throw it
                error.value = it.message ?: "二维码生成失败，请稍后重试"
            }
        // Loading ends after the first request, whatever its outcome.
        loading.value = false
        // Polls until the patient has added the clinic's WeCom.
        while (!bound.value && error.value == null) {
            // Checks the status every 2 seconds until bound or an error is set; failed status
            // checks are ignored and the loop goes on. Leaving composition cancels it at the
            // delay.
            delay(2000)
            runCatching { session.api.visitFlowWecomQrStatus(flowId) }.onSuccess { bound.value = it.bound }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("todo.wecom.dialog"),
        title = { Text("添加企业微信") },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PatientNameLabel(task, qr)()
                // The QR area has a fixed 220 dp size.
                Box(Modifier.size(220.dp)) { WecomQrImageContent(bound, qr, loading)() }
                qr.value?.managerName?.let { Text("专属管家：$it", color = hopuWarmGrayDeep, fontSize = 13.sp) }
                error.value?.let { Text(it, color = hopuDanger, modifier = Modifier.testTag("todo.wecom.error")) }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("todo.wecom.done")) { Text("完成") }
        },
    )
}

/** Shown in place of the QR once the patient has added the clinic's WeCom. */
@Composable
internal fun CheckoutWecomQrBoundCheck() {
    // Fills the QR area with a success check and confirmation text.
    Column(
        Modifier.fillMaxSize().testTag("checkout.wecomQr.bound"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HopuIcon(IosSymbols.CheckCircle, null, Modifier.size(56.dp), hopuSuccess)
        Text("患者已添加企业微信", color = hopuSuccess, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CheckoutWecomQrPlaceholder(text: String) {
    // Centered placeholder text for the QR area.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text, color = hopuWarmGray) }
}

/** The patient's name with all but its first character hidden, as the QR screen shows it. */
internal fun maskCheckoutPatientName(name: String?): String =
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { it.take(1) + "*".repeat(it.length - 1) } ?: "未关联患者"
