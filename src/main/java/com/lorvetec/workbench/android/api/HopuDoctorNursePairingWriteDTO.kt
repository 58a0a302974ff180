package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** 统一配对写请求 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuDoctorNursePairingWriteDTO(
    @SerialName("doctor_user_id") @JsonNames("doctorUserId") val doctorUserId: String,
    @SerialName("nurse_user_id") @JsonNames("nurseUserId") val nurseUserId: String,
    @SerialName("effective_from") @JsonNames("effectiveFrom") val effectiveFrom: String,
    @SerialName("effective_to") @JsonNames("effectiveTo") val effectiveTo: String? = null,
)
