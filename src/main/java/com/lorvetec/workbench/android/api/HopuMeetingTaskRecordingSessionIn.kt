/*
 * Carries a recording session's id, appointment date and start time as strings, decoded from
 * snake_case or camelCase keys and encoded as snake_case.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuMeetingTaskRecordingSessionIn(
  @SerialName("session_id")
  @JsonNames("sessionId")
  val sessionId: String,
  @SerialName("appointment_date")
  @JsonNames("appointmentDate")
  val appointmentDate: String,
  @SerialName("started_at")
  @JsonNames("startedAt")
  val startedAt: String,
)
