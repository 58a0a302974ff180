/*
 * Request body for rematching a meeting task to a new appointment date; decoding also accepts the
 * camelCase key.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuMeetingTaskRematchIn(
    @SerialName("appointment_date")
    @JsonNames("appointmentDate")
    val appointmentDate: String,
)
