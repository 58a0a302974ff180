/*
 * Immutable snapshot of the recording UI: active session, scene and elapsed time, recovery and
 * conflict flags, pending segments, blocking reason and queue summary; defaults describe an idle
 * state.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.RecordingScene

data class PatientPhoneRecordingUiState(
    val activeSessionId: String? = null,
    val activeScene: RecordingScene? = null,
    val activeElapsedText: String = "00:00",
    val isRecovering: Boolean = false,
    val anotherRecordingActive: Boolean = false,
    val pendingSegmentCount: Int = 0,
    val hasPatientSessions: Boolean = false,
    val blockedReason: String? = null,
    val queueSummary: String = "",
    val fingerprint: String = "",
)
