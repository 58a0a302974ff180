/*
 * Request body of three optional strings, each defaulting to null so callers may omit any of them.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case names from SerialName, while JsonNames lets decoding also accept
 * the camelCase keys.
 */
@Serializable
data class HopuPanoramicSyncInitiateRequest(
    @SerialName("consultation_decision")
    @JsonNames("consultationDecision")
    val consultationDecision: String? = null,
    @SerialName("consultant_user_id")
    @JsonNames("consultantUserId")
    val consultantUserId: String? = null,
    @SerialName("before_date")
    @JsonNames("beforeDate")
    val beforeDate: String? = null
)
