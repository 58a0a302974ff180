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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.foreignActiveRecordingSessions
import com.lorvetec.workbench.android.audio.parallelSegmentBudgetAllowsExtra
import com.lorvetec.workbench.android.audio.parkedLimitReached
import com.lorvetec.workbench.android.audio.parkedSwitchboardSessions
import com.lorvetec.workbench.android.audio.recordedDurationSeconds
import com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.session.AppSession

/** 投递切换动作到录音前台服务；返回是否投递成功。失败时释放指纹并展示提示。 */
private fun switchboardSendToService(
    context: Context,
    startingTaskIdState: MutableState<String?>,
    switchboardMessages: SnapshotStateMap<String, String>,
    intent: Intent,
    failTaskId: String? = null,
    failMessage: String = "录音设备启动失败，请确认麦克风未被其他应用占用后重试",
): Boolean {
    // Any exception from startForegroundService becomes a false result instead of reaching the
    // caller.
    val launched = runCatching { context.startForegroundService(intent) }
    return when {
        launched.isFailure -> {
            // Without failTaskId, a failed send leaves the starting fingerprint as it was and
            // shows no message. Pause and stop send this way.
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
private fun switchboardCanSwitch(queue: ReliableRecordingQueue): Boolean =
    queue.sessions.none {
        // Only an unpaused, active session in RECOVERING blocks switching. A paused session that
        // is recovering does not.
        it.recordingActive && !it.isPaused &&
                it.captureState == ReliableRecordingCaptureState.RECOVERING
    }
/** 返回 (是否允许，暂停次数用尽的会话标识)。 */
private fun switchboardPauseAllowed(queue: ReliableRecordingQueue): Pair<Boolean, String?> {
    // Only the first active, unpaused session is checked. With none active, the action is always
    // allowed.
    val active = queue.sessions.firstOrNull { it.recordingActive && !it.isPaused }
        ?: return true to null
    val recorded = queue.recordedDurationSeconds(active)
    val count = queue.segments.count { it.sessionId == active.id }
    return if (
        parallelSegmentBudgetAllowsExtra(recorded, count)
    ) {
        true to null
    } else {
        // When referenceId is blank, the session id is used instead. The returned value is
        // therefore never null when the action is refused.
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
    // A missing user becomes an empty string, so it is caught by the blank check below.
    val owner = session.user?.id.orEmpty()
    if (owner.isBlank()) {
        // owner 为空无法启动，释放指纹避免永久忙碌。
        setStartingTaskId(startingTaskIdState, null)
        setSwitchboardMessage(
            switchboardMessages,
            authorItem.id,
            "登录状态已失效，请重新登录后再录音",
        )
        return
    }
    // The fingerprint is set before the intent is sent, so the receiver's check below matches this
    // task.
    setStartingTaskId(startingTaskIdState, authorItem.id)
    switchboardMessages.remove(authorItem.id)
    // START 走服务回执，失败时释放指纹并展示行级提示。
    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // 晚到或取消后的旧回执不得清掉新的启动指纹。
            if (getStartingTaskId(startingTaskIdState) != authorItem.id) return
            // Result code 1 is success and keeps the fingerprint. Any other code releases it and
            // shows the service's message, or the default one.
            if (resultCode == 1) return
            setStartingTaskId(startingTaskIdState, null)
            setSwitchboardMessage(
                switchboardMessages,
                authorItem.id,
                resultData?.getString("start_result_message")
                    ?: "录音设备启动失败，请确认麦克风未被其他应用占用后重试",
            )
        }
    }
    val started = switchboardServiceIntent(
        context,
        "com.lorvetec.recording.START",
    ).apply {
        putExtra("owner", owner)
        putExtra("kind", "PHONE")
        putExtra("patient_id", authorItem.patientId)
        putExtra("patient_name", authorItem.patientName)
        // This scene is used when the task has none.
        putExtra("scene", authorItem.recordingScene ?: "P2 咨询面谈")
        putExtra("reference_id", authorItem.id)
        putExtra("switchboard", true)
        putExtra("start_result", receiver)
    }
    // Passing the task id means a synchronous send failure also releases the fingerprint.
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
        setSwitchboardMessage(switchboardMessages, item.id, "录音被系统中断，正在等待恢复")
        return
    }
    // 存在进行中的录音时，切换会再暂停一位患者，需检查暂停上限。
    val parkedCount = parkedSwitchboardSessions(queue).size
    val activeTracked = queue.sessions.firstOrNull { it.recordingActive && !it.isPaused }
    // The parked limit matters only while a recording is active, because only then does the switch
    // park one more patient.
    if (activeTracked != null) {
        if (parkedLimitReached(parkedCount)) {
            setSwitchboardNotice(
                switchboardNoticeState,
                "最多支持 5 位患者同时暂停，请先结束其中一位",
            )
            return
        }
    }
    // 存在其他录音会话时禁止启动新录音。
    val otherSession = foreignActiveRecordingSessions(queue).firstOrNull()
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
    if (!pauseAllowed) {
        setSwitchboardMessage(
            switchboardMessages,
            exhausted ?: item.id,
            "上一条录音暂停次数已达上限，请先结束它再切换",
        )
        return
    }
    if (
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // 无权限时先申请；真正启动由权限授予回调承接。
        switchboardMessages.remove(item.id)
        // The task is saved so the permission callback can start it. No fingerprint is set until
        // then.
        setPermissionTask(permissionTaskIdState, item)
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    switchboardStartGranted(session, switchboardMessages, startingTaskIdState, context, item)
}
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
    switchboardSendToService(
        context,
        startingTaskIdState,
        switchboardMessages,
        switchboardServiceIntent(context, "com.lorvetec.recording.PAUSE"),
    )
}
internal fun switchboardResume(
    switchboardMessages: SnapshotStateMap<String, String>,
    startingTaskIdState: MutableState<String?>,
    queue: ReliableRecordingQueue,
    context: Context,
    sessionId: String?,
    taskId: String,
) {
    if (getStartingTaskId(startingTaskIdState) != null) return
    // 恢复期间禁止继续录音。
    if (!switchboardCanSwitch(queue)) {
        setSwitchboardMessage(switchboardMessages, taskId, "录音被系统中断，正在等待恢复")
        return
    }
    // 继续录音与切换/暂停使用同一暂停次数判定。
    val (resumeAllowed, exhausted) = switchboardPauseAllowed(queue)
    if (!resumeAllowed) {
        setSwitchboardMessage(
            switchboardMessages,
            exhausted.orEmpty(),
            "上一条录音暂停次数已达上限，请先结束它再切换",
        )
        return
    }
    // 清除旧提示并登记启动指纹，防止重复点击。
    switchboardMessages.remove(taskId)
    // The fingerprint is set before sending so a failed send can release it. RESUME carries no
    // result receiver, so a successful send does not clear it here.
    setStartingTaskId(startingTaskIdState, taskId)
    val intent = switchboardServiceIntent(
        context,
        "com.lorvetec.recording.RESUME",
    ).apply {
        putExtra("session_id", sessionId)
    }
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
    val intent = switchboardServiceIntent(
        context,
        "com.lorvetec.recording.STOP_SESSION",
    ).apply {
        putExtra("session_id", sessionId)
    }
    // No task id is passed, so a failed stop clears nothing and shows no message.
    switchboardSendToService(context, startingTaskIdState, switchboardMessages, intent)
}
