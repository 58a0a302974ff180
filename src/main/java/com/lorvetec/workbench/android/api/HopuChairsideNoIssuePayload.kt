/*
 * Serializable payload holding one doctor_confirmed flag, true by default; decoding also accepts
 * the key doctorConfirmed.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsideNoIssuePayload(
    @SerialName("doctor_confirmed")
    @JsonNames("doctorConfirmed")
    val doctorConfirmed: Boolean = true,
)
