/*
 * Holds one doctor–nurse pairing record for kotlinx.serialization JSON. Each renamed field is
 * written under its snake_case key, and when decoding it also accepts the camelCase key listed in
 * JsonNames, so payloads in either style map onto the same properties.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails if id, the user ids, the names, effectiveFrom or status is missing. Nullable
 * fields default to null, and the timestamp fields default to an empty string, so records without
 * them still decode.
 */
@Serializable
data class HopuDoctorNursePairingDTO(
    val id: String,
    @SerialName("doctor_user_id") @JsonNames("doctorUserId") val doctorUserId: String,
    @SerialName("doctor_name") @JsonNames("doctorName") val doctorName: String,
    @SerialName("nurse_user_id") @JsonNames("nurseUserId") val nurseUserId: String,
    @SerialName("nurse_name") @JsonNames("nurseName") val nurseName: String,
    @SerialName("nurse_is_doctor_self") @JsonNames("nurseIsDoctorSelf") val nurseIsDoctorSelf: Boolean? = null,
    @SerialName("effective_from") @JsonNames("effectiveFrom") val effectiveFrom: String,
    @SerialName("effective_to") @JsonNames("effectiveTo") val effectiveTo: String? = null,
    @SerialName("intended_effective_to") @JsonNames("intendedEffectiveTo") val intendedEffectiveTo: String? = null,
    val status: String,
    @SerialName("cancelled_at") @JsonNames("cancelledAt") val cancelledAt: String? = null,
    @SerialName("cancelled_by") @JsonNames("cancelledBy") val cancelledBy: String? = null,
    @SerialName("cancelled_by_name") @JsonNames("cancelledByName") val cancelledByName: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String = "",
    @SerialName("updated_at") @JsonNames("updatedAt") val updatedAt: String = "",
)
