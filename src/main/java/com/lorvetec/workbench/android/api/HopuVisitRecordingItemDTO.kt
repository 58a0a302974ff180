/*
 * Holds one recording entry of a visit as kotlinx.serialization data, combining a status with
 * identifiers, duration limits, evaluation results, audio location and transcript text.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Only status lacks a default, so decoding fails without it; missing label and type strings become
 * empty, and every other missing field becomes null.
 */
@Serializable
data class HopuVisitRecordingItemDTO(
    val status: String,
    val statusLabel: String = "",
    val technicalStatus: String = "",
    val technicalStatusLabel: String = "",
    val recordingId: String? = null,
    val recordingDbId: String? = null,
    val visitFlowRecordingId: String? = null,
    val recordingType: String = "",
    val recordingTypeLabel: String = "",
    val durationSeconds: Int? = null,
    val minimumEffectiveSeconds: Int? = null,
    val recordedAt: String? = null,
    val reasonCode: String? = null,
    val reason: String? = null,
    val evidence: List<String>? = null,
    val evaluatedAt: String? = null,
    val ruleVersion: String? = null,
    val audioUrl: String? = null,
    val audioObjectKey: String? = null,
    val transcriptText: String? = null,
    val summary: String? = null,
    val recordingState: String? = null,
)
