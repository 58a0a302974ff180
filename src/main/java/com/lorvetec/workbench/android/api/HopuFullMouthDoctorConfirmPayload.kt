/*
 * Carries a doctor's summaries, priority issues, next step, report-ready flag and per-tooth
 * findings as JSON, written with snake_case keys and also read from camelCase keys when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * No property is nullable or has a default, so decoding fails unless every key, in either
 * spelling, is present.
 */
@Serializable
data class HopuFullMouthDoctorConfirmPayload(
    @SerialName("doctor_summary")
    @JsonNames("doctorSummary")
    val doctorSummary: String,
    @SerialName("overall_summary")
    @JsonNames("overallSummary")
    val overallSummary: String,
    @SerialName("priority_issues")
    @JsonNames("priorityIssues")
    val priorityIssues: List<String>,
    @SerialName("suggested_next_step")
    @JsonNames("suggestedNextStep")
    val suggestedNextStep: String,
    @SerialName("report_ready")
    @JsonNames("reportReady")
    val reportReady: Boolean,
    @SerialName("tooth_findings")
    @JsonNames("toothFindings")
    val toothFindings: List<HopuFullMouthToothFindingPayload>,
)
