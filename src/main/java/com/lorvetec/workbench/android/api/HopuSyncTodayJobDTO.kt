/*
 * Holds a sync job's status report for one target date, decoded from JSON by
 * kotlinx.serialization, which reads snake_case keys and also accepts the camelCase names given in
 * JsonNames.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The counters default to 0, the error fields and retryable to null, and stages to an empty list,
 * so JSON that omits any of them still decodes.
 */
@Serializable
data class HopuSyncTodayJobDTO(
  val id: String,
  @SerialName("job_id")
  @JsonNames("jobId")
  val jobId: String,
  val status: String,
  @SerialName("target_date")
  @JsonNames("targetDate")
  val targetDate: String,
  val total: Int = 0,
  val success: Int = 0,
  val skipped: Int = 0,
  val failed: Int = 0,
  @SerialName("error_code")
  @JsonNames("errorCode")
  val errorCode: String? = null,
  @SerialName("error_message")
  @JsonNames("errorMessage")
  val errorMessage: String? = null,
  val retryable: Boolean? = null,
  val stages: List<HopuSyncTodayStageDTO> = emptyList(),
)
