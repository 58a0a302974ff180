/*
 * Serializes one signing-doctor ID as JSON under signing_doctor_id, and reads it back from either
 * that key or signingDoctorId.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A missing key decodes to an empty string, and with default Json settings that default value is
 * left out when encoding.
 */
@Serializable
data class HopuChairsideConfirmPayload(
    @SerialName("signing_doctor_id")
    @JsonNames("signingDoctorId")
    val signingDoctorId: String = "",
)
