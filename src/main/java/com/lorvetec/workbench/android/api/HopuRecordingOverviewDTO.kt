/*
 * Decodes and encodes a recording summary for a scope and time range (count plus total and average
 * durations in seconds), reading snake_case keys and also accepting camelCase alternatives.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only startTime has a default, so it may be absent; every other missing field makes decoding
 * fail.
 */
@Serializable
data class HopuRecordingOverviewDTO(
  val scope: String,
  @SerialName("scope_label")
  @JsonNames("scopeLabel")
  val scopeLabel: String,
  val range: String,
  @SerialName("start_time")
  @JsonNames("startTime")
  val startTime: String? = null,
  @SerialName("end_time")
  @JsonNames("endTime")
  val endTime: String,
  val count: Int,
  @SerialName("total_duration_seconds")
  @JsonNames("totalDurationSeconds")
  val totalDurationSeconds: Int,
  @SerialName("average_duration_seconds")
  @JsonNames("averageDurationSeconds")
  val averageDurationSeconds: Int,
)
