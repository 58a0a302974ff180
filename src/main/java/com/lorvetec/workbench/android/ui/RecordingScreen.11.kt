package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.recordedDurationSeconds
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

// Epoch seconds of the row's most relevant time; each pattern is tried as a date-time first, then as a plain date.
private fun HopuRecordingDTO.recordingSortEpoch(): Long {
    val text = (stateTime ?: recordedAt ?: archivedAt ?: createdAt ?: "").trim()
    // Placeholder rows carry this stateTime before they have a stop time, so they count as "now".
    if (text == "刚刚") return System.currentTimeMillis() / 1000
    val formats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
    formats.forEach { pattern ->
        runCatching {
            val formatter = DateTimeFormatter.ofPattern(pattern)
            // `forEach` and `runCatching` are inline, so this `return` exits `recordingSortEpoch`
            // with the first pattern that parses.
            return LocalDateTime.parse(text, formatter).atZone(ZoneId.systemDefault()).toEpochSecond()
        }.onFailure {
            // The plain `yyyy-MM-dd` text cannot fill a date-time, so the same pattern is retried
            // as a date and read as local midnight.
            runCatching {
                val formatter = DateTimeFormatter.ofPattern(pattern)
                return LocalDate.parse(text, formatter).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
            }
        }
    }
    // The text has no year, so the current year is assumed: "3月5日 14:30" becomes March 5 of this
    // year at 14:30:00 local time.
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
    // Zero means "no usable time", and replacement matching rejects it.
    return 0L
}

private fun RecordingState?.recordingCount(counts: Map<String, Int>, fallbackTotal: Int): Int {
    // A null state is the all-states view, so it sums every count and falls back only when the sum
    // is zero.
    if (this == null) return counts.values.sum().takeIf { it > 0 } ?: fallbackTotal
    // Counts may be keyed by the API value or by the enum name.
    return counts[apiValue] ?: counts[name] ?: fallbackTotal
}

private fun RecordingState?.isProcessingRecordingState(): Boolean =
    this in setOf(RecordingState.Transcribing, RecordingState.Analyzing, RecordingState.Rebinding)

private fun RecordingState?.recordingEmptyText(): String =
    if (this == null) "暂无录音" else "暂无${apiValue}的录音"

fun HopuRecordingDTO.isProcessingRecording(): Boolean =
    state in setOf(RecordingState.Transcribing.apiValue, RecordingState.Analyzing.apiValue, RecordingState.Rebinding.apiValue)

fun HopuRecordingDTO.isPendingClaimRecording(): Boolean =
    state == RecordingState.PendingClaim.apiValue

fun HopuRecordingDTO.recordingStateText(): String =
    state?.takeIf { it.isNotBlank() } ?: "未知状态"

fun HopuRecordingDTO.recordingSourceText(): String =
    source?.trim().orEmpty().ifBlank {
        if (audioUrl.isNullOrBlank()) "录音设备" else "手机录音"
    }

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
    val session = queue.sessions.firstOrNull { item ->
        item.id == sessionId && item.kind == ReliableRecordingKind.PHONE
    } ?: return null
    // The placeholder always shows at least one second.
    val durationSeconds = recordedDurationSeconds(queue, session, nowEpochMillis).coerceAtLeast(1)
    // A session-level blocked reason wins over the first blocked segment's error.
    val uploadError = session.completionBlockedReason?.takeIf { it.isNotBlank() }
        ?: queue.segments
            .firstOrNull { segment ->
                segment.sessionId == session.id &&
                    segment.uploadBlocked &&
                    !segment.uploadError.isNullOrBlank()
            }
            ?.uploadError
    val localId = "local-phone:${session.id}"
    // Any upload error shows the placeholder as failed, not transcribing.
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

fun pendingPhoneRecordingHasRemoteReplacement(
    local: HopuRecordingDTO,
    remote: HopuRecordingDTO,
): Boolean {
    val sessionId = local.id.removePrefix("local-phone:")
    // The removal changes the id only when the prefix was there, so server ids never match here.
    // For example, "local-phone:abc" gives "abc".
    if (sessionId != local.id && (remote.id == sessionId || remote.dbId == sessionId)) {
        return true
    }
    val samePatient = !local.boundPatientId.isNullOrBlank() &&
        local.boundPatientId == remote.boundPatientId
    val sameScene = !local.scene.isNullOrBlank() && local.scene == remote.scene
    // `stateTime` is cleared so both sides compare recording times, not stop times or the "刚刚"
    // placeholder.
    val localEpoch = local.copy(stateTime = null).recordingSortEpoch()
    val remoteEpoch = remote.copy(stateTime = null).recordingSortEpoch()
    return samePatient &&
        sameScene &&
        localEpoch > 0L &&
        remoteEpoch > 0L &&
        abs(localEpoch - remoteEpoch) <= 120L
}

private fun HopuRecordingDTO.recordingStableKey(): String =
    id.ifBlank { dbId.orEmpty() }
        .ifBlank { listOfNotNull(source, recordedAt, durationSeconds?.toString()).joinToString("|") }

private fun HopuRecordingDTO.recordingAccessibilityKey(): String =
    id.ifBlank { dbId.orEmpty() }
        .ifBlank { boundPatientName?.takeIf { it.isNotBlank() } ?: "local" }

private fun recordingStableKeys(rows: List<HopuRecordingDTO>, state: RecordingState?): Set<String> =
    rows
        .filter { it.state == state?.apiValue }
        .mapTo(mutableSetOf()) { row -> row.recordingStableKey() }

private fun movedRecordingStateFor(
    watchedKeys: Set<String>,
    rows: List<HopuRecordingDTO>,
    counts: Map<String, Int>,
    currentState: RecordingState,
): RecordingState? {
    val rowsByKey = rows.associateBy { it.recordingStableKey() }
    // The list order is the priority when watched rows have moved to several states.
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
    // The fallback guess from counts applies only when the current processing view has emptied.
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

fun shouldAutoFollowRecordingState(
    currentState: RecordingState?,
    movedState: RecordingState?,
): Boolean =
    movedState != null &&
        movedState != currentState &&
        movedState != RecordingState.Archived

private fun recordingSuggestedSceneStage(scene: String?): String =
    RecordingScene.entries.firstOrNull { it.apiValue == scene }
        ?.stageDisplay() ?: "待确认阶段"
