/*
 * Pure decision functions for the recording switchboard that hold no state. A role string maps to
 * allowed recording kinds, and those kinds combine with tenant flags and local-session presence to
 * decide entry visibility, row visibility and task inclusion. A task snapshot plus the isStarting
 * and isCompleting flags becomes a row state, and that state picks the row's action buttons. Other
 * checks gate entering and leaving the switchboard, abandoning a consultation, parked and
 * paused-session limits, and the backend segment budget.
 */
package com.lorvetec.workbench.android.audio

/**
 * Matches the trimmed role against three fixed labels, and the third label gets both kinds; null
 * or any other role gets an empty set, which makes the visibility checks below return false.
 */
internal fun switchboardKindsForRole(role: String?): Set<RecordingSwitchboardKind> =
    when (role?.trim()) {
        "医生" -> setOf(RecordingSwitchboardKind.DOCTOR)
        "咨询" -> setOf(RecordingSwitchboardKind.CONSULTATION)
        "管理员" -> setOf(
            RecordingSwitchboardKind.CONSULTATION,
            RecordingSwitchboardKind.DOCTOR,
        )
        else -> emptySet()
    }

internal fun switchboardRoleAllowed(role: String?): Boolean =
    switchboardKindsForRole(role).isNotEmpty()

/**
 * True when at least one given kind has its tenant flag on; an empty set yields false.
 */
internal fun isSwitchboardTenantEnabled(
    kinds: Set<RecordingSwitchboardKind>,
    consultationEnabled: Boolean,
    doctorEnabled: Boolean,
): Boolean =
    kinds.any { kind ->
        when (kind) {
            RecordingSwitchboardKind.CONSULTATION -> consultationEnabled
            RecordingSwitchboardKind.DOCTOR -> doctorEnabled
        }
    }

/**
 * Unknown roles never see the entry, whatever the tenant flags are.
 */
internal fun switchboardEntryVisible(
    role: String?,
    consultationEnabled: Boolean,
    doctorEnabled: Boolean,
): Boolean {
    val kinds = switchboardKindsForRole(role)
    return isSwitchboardTenantEnabled(kinds, consultationEnabled, doctorEnabled)
}

/**
 * Consultation takes precedence, so a task with both flags true is classed as CONSULTATION.
 */
internal fun switchboardTaskKind(
    isParallelConsultation: Boolean,
    isDoctorRecordingTask: Boolean,
): RecordingSwitchboardKind? = when {
    isParallelConsultation -> RecordingSwitchboardKind.CONSULTATION
    isDoctorRecordingTask -> RecordingSwitchboardKind.DOCTOR
    else -> null
}

/**
 * A row shows only when the task has a kind and the role grants it, and then either a local
 * session exists or the tenant enables that kind; an existing local session keeps the row after
 * the tenant flag turns off.
 */
internal fun switchboardKindRowsVisible(
    kind: RecordingSwitchboardKind?,
    kinds: Set<RecordingSwitchboardKind>,
    consultationEnabled: Boolean,
    doctorEnabled: Boolean,
    hasLocalSession: Boolean,
): Boolean = kind != null &&
    kinds.contains(kind) &&
    (hasLocalSession || isSwitchboardTenantEnabled(setOf(kind), consultationEnabled, doctorEnabled))

/** 「全部」待办总数须与开关台聚合行数一致（含咨询+医生混合）。 */
internal fun todoLoadedAllCount(serverTotal: Int, switchboardRowCount: Int?): Int =
    switchboardRowCount ?: serverTotal

/**
 * A null phase or STOPPED passes, while RECORDING, PAUSED or INTERRUPTED blocks abandoning even
 * when the server allows it.
 */
internal fun canAbandonParallelConsultation(
    serverAllows: Boolean,
    recordingPhase: ParallelRecordingPhase?,
): Boolean = serverAllows &&
    (recordingPhase == null || recordingPhase == ParallelRecordingPhase.STOPPED)

internal fun parallelSegmentBudgetAllowsExtra(
    recordedSeconds: Int,
    segmentCount: Int,
): Boolean {
    val seconds = recordedSeconds.coerceAtLeast(0)
    // Integer division truncates toward zero: 0 s gives (-1)/120 = 0 and expected 5, 120 s still
    // gives 5, and 121 s gives 6.
    val expectedSegments = ((seconds - 1) /
            ParallelSwitchboardLimits.BACKEND_SEGMENT_LENGTH_SECONDS) +
        ParallelSwitchboardLimits.BACKEND_SEGMENT_SKEW
    val allowed = maxOf(
        expectedSegments,
        ParallelSwitchboardLimits.BACKEND_SEGMENT_SKEW,
    )
    // One more segment is allowed only if the new count stays within allowed - 1; for example, 240
    // s gives allowed 6, so 4 existing segments pass (5 <= 5) and 5 do not.
    return segmentCount + 1 <= allowed - 1
}

/**
 * 非 legacy：pendingConsultationTaskId 非空即需要做选择题。
 * legacy：doctor_exam_treatment 之后存在未完成且未跳过的 consultation 节点才需要选择题。
 */
internal fun doctorTaskRequiresConsultationDecision(
    visitFlowVersion: String?,
    pendingConsultationTaskId: String?,
    stages: List<SwitchboardFlowStage>,
): Boolean {
    // Any version other than exactly "legacy", null included, relies only on the pending
    // consultation task id, and a blank id counts as absent.
    if (visitFlowVersion != "legacy") {
        return !pendingConsultationTaskId.isNullOrBlank()
    }
    // Only the first doctor_exam_treatment stage serves as the anchor; without one, no decision is
    // needed.
    val ultrasoundIndex = stages.indexOfFirst { it.nodeKey == "doctor_exam_treatment" }
    if (ultrasoundIndex < 0) {
        return false
    }
    // A later consultation stage with any status other than completed or skipped requires the
    // decision.
    return stages.withIndex().any { (index, stage) ->
        index > ultrasoundIndex &&
            stage.nodeKey == "consultation" &&
            stage.status !in setOf("completed", "skipped")
    }
}

internal fun parallelRecordingRowState(
    snapshot: ParallelRecordingTaskSnapshot?,
    isStarting: Boolean,
    isCompleting: Boolean,
): ParallelRecordingRowState = when {
    // The flags override the snapshot: completing is checked first, so both flags true yields
    // Completing, and the snapshot is read only when neither flag is set.
    isCompleting -> ParallelRecordingRowState.Completing
    isStarting -> ParallelRecordingRowState.Starting
    snapshot == null -> ParallelRecordingRowState.Idle
    else -> when (snapshot.phase) {
        ParallelRecordingPhase.RECORDING ->
            ParallelRecordingRowState.Recording(snapshot.elapsedSeconds)
        ParallelRecordingPhase.PAUSED ->
            ParallelRecordingRowState.Paused(snapshot.elapsedSeconds)
        ParallelRecordingPhase.INTERRUPTED ->
            ParallelRecordingRowState.Interrupted(snapshot.elapsedSeconds)
        // Stopped stores the snapshot's elapsedSeconds as its duration.
        ParallelRecordingPhase.STOPPED ->
            ParallelRecordingRowState.Stopped(snapshot.elapsedSeconds)
    }
}

internal fun parallelRecordingActions(
    state: ParallelRecordingRowState,
    requiresConsultationDecision: Boolean = false,
): List<ParallelRecordingAction> = when (state) {
    ParallelRecordingRowState.Idle -> listOf(ParallelRecordingAction.START)
    // No actions are offered while a start or completion is in flight.
    ParallelRecordingRowState.Starting,
    ParallelRecordingRowState.Completing,
    -> emptyList()
    is ParallelRecordingRowState.Recording -> listOf(
        ParallelRecordingAction.PAUSE,
        ParallelRecordingAction.STOP,
    )
    is ParallelRecordingRowState.Paused -> listOf(
        ParallelRecordingAction.RESUME,
        ParallelRecordingAction.STOP,
    )
    is ParallelRecordingRowState.Interrupted -> listOf(ParallelRecordingAction.STOP)
    is ParallelRecordingRowState.Stopped -> when {
        // The decision flag matters only for Stopped rows, where it replaces COMPLETE with the
        // enter and skip choices.
        requiresConsultationDecision -> listOf(
            ParallelRecordingAction.ENTER_CONSULTATION,
            ParallelRecordingAction.SKIP_CONSULTATION,
        )
        else -> listOf(ParallelRecordingAction.COMPLETE)
    }
}

internal fun switchboardIncludesParallelTask(
    isParallelConsultation: Boolean,
    actions: List<String>,
    isPending: Boolean,
    hasLocalSession: Boolean,
): Boolean {
    if (!isParallelConsultation) return false
    // A local session includes the task regardless of pending state; otherwise the task must be
    // pending and offer the "record" action.
    if (hasLocalSession) return true
    return isPending && actions.contains("record")
}

internal fun canEnterSwitchboard(hasForeignActiveRecording: Boolean): Boolean =
    !hasForeignActiveRecording

internal fun canExitSwitchboard(hasUnfinishedSessions: Boolean): Boolean =
    !hasUnfinishedSessions

/**
 * Becomes true once the count reaches 5.
 */
internal fun parkedLimitReached(count: Int): Boolean =
    count >= ParallelSwitchboardLimits.PARKED_SESSIONS

/**
 * A zero pause time counts as unrecorded and never expires; otherwise expiry needs strictly more
 * than four hours.
 */
internal fun pausedSessionIsExpired(pausedAtEpochMillis: Long, nowEpochMillis: Long): Boolean =
    pausedAtEpochMillis > 0L &&
        nowEpochMillis - pausedAtEpochMillis > ParallelSwitchboardLimits.PAUSED_MAX_AGE_MILLIS

/**
 * The local toggle is required, but live sessions keep the switchboard effective after the tenant
 * disables it.
 */
internal fun switchboardEffective(
    localOn: Boolean,
    tenantEnabled: Boolean,
    hasLiveSessions: Boolean,
): Boolean = localOn && (tenantEnabled || hasLiveSessions)

internal fun switchboardIncludesDoctorTask(
    isDoctorRecordingTask: Boolean,
    isPending: Boolean,
    allowsCapture: Boolean,
    hasLocalSession: Boolean,
): Boolean {
    // Mirrors switchboardIncludesParallelTask, with capture permission in place of the record
    // action.
    if (!isDoctorRecordingTask) return false
    if (hasLocalSession) return true
    return isPending && allowsCapture
}
