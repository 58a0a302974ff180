/*
 * Serializable payload pairing an absent nurse with a substitute over a start-to-end date range;
 * no field has a default, so each must be present when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuNurseTemporarySubstitutionWriteDTO(
    @SerialName("absent_nurse_user_id")
    @JsonNames("absentNurseUserId")
    val absentNurseUserId: String,
    @SerialName("substitute_nurse_user_id")
    @JsonNames("substituteNurseUserId")
    val substituteNurseUserId: String,
    @SerialName("start_date")
    @JsonNames("startDate")
    val startDate: String,
    @SerialName("end_date")
    @JsonNames("endDate")
    val endDate: String
)
