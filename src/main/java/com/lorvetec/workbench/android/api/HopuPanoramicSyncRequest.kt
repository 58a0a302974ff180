/*
 * Holds the candidate, token, target date and optional consultant sent for a panoramic sync,
 * written with snake_case keys; decoding also accepts the camelCase names.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only consultantUserId may be left out; a missing key decodes to null.
 */
@Serializable
data class HopuPanoramicSyncRequest(
    @SerialName("candidate_id")
    @JsonNames("candidateId")
    val candidateId: String,
    @SerialName("candidate_token")
    @JsonNames("candidateToken")
    val candidateToken: String,
    @SerialName("target_date")
    @JsonNames("targetDate")
    val targetDate: String,
    @SerialName("consultant_user_id")
    @JsonNames("consultantUserId")
    val consultantUserId: String? = null
)
