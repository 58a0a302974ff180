/*
 * Holds one external sync job record as exchanged in JSON: its identifiers, source and job type,
 * dates, status, outcome counters, error details, retry state and timing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuExternalSyncJobDTO(
    @SerialName("sync_id") @JsonNames("syncId") val syncId: String? = null,
    val id: String? = null,
    @SerialName("source_system") @JsonNames("sourceSystem") val sourceSystem: String? = null,
    @SerialName("job_type") @JsonNames("jobType") val jobType: String? = null,
    @SerialName("appointment_date") @JsonNames("appointmentDate") val appointmentDate: String? = null,
    @SerialName("target_date") @JsonNames("targetDate") val targetDate: String? = null,
    val status: String,
    val total: Int = 0,
    val success: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    @SerialName("created_count") @JsonNames("createdCount") val createdCount: Int? = null,
    @SerialName("updated_count") @JsonNames("updatedCount") val updatedCount: Int? = null,
    @SerialName("unchanged_count") @JsonNames("unchangedCount") val unchangedCount: Int? = null,
    @SerialName("locked_count") @JsonNames("lockedCount") val lockedCount: Int? = null,
    @SerialName("error_message") @JsonNames("errorMessage") val errorMessage: String? = null,
    @SerialName("error_code") @JsonNames("errorCode") val errorCode: String? = null,
    @SerialName("attempt_count") @JsonNames("attemptCount") val attemptCount: Int? = null,
    @SerialName("next_retry_at") @JsonNames("nextRetryAt") val nextRetryAt: String? = null,
    @SerialName("started_at") @JsonNames("startedAt") val startedAt: String? = null,
    @SerialName("completed_at") @JsonNames("completedAt") val completedAt: String? = null,
    @SerialName("duration_seconds") @JsonNames("durationSeconds") val durationSeconds: Double? = null,
)
