/*
 * Carries a meeting task error reply; every field defaults to null, so absent JSON keys still
 * decode.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames needs this opt-in; it lets decoding also accept draftId alongside draft_id.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuMeetingTaskErrorDTO(
    @SerialName("draft_id") @JsonNames("draftId") val draftId: String? = null,
    val error: String? = null,
    val message: String? = null,
    val field: String? = null,
)
