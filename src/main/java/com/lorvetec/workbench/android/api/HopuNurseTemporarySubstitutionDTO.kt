/*
 * Carries one temporary nurse substitution record (absent nurse, substitute, date range, status,
 * cancellation and timestamps) between JSON and Kotlin through kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts each multi-word key in snake_case or in its camelCase alternate, and encoding
 * writes only snake_case. The last four fields have defaults, so they may be missing from input. A
 * missing key for any other field makes decoding fail.
 */
@Serializable
data class HopuNurseTemporarySubstitutionDTO(
    val id: String,
    @SerialName("absent_nurse_user_id") @JsonNames("absentNurseUserId") val absentNurseUserId: String,
    @SerialName("absent_nurse_name") @JsonNames("absentNurseName") val absentNurseName: String,
    @SerialName("substitute_nurse_user_id") @JsonNames("substituteNurseUserId") val substituteNurseUserId: String,
    @SerialName("substitute_nurse_name") @JsonNames("substituteNurseName") val substituteNurseName: String,
    @SerialName("start_date") @JsonNames("startDate") val startDate: String,
    @SerialName("end_date") @JsonNames("endDate") val endDate: String,
    val status: String,
    @SerialName("cancelled_by") @JsonNames("cancelledBy") val cancelledBy: String? = null,
    @SerialName("cancelled_by_name") @JsonNames("cancelledByName") val cancelledByName: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String = "",
    @SerialName("updated_at") @JsonNames("updatedAt") val updatedAt: String = ""
)
