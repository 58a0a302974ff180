/*
 * JSON model whose keys are written in snake_case, while decoding also accepts the camelCase
 * spellings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * evaluationId and createdBy may be absent; a missing id, reason, status or createdAt fails
 * decoding.
 */
@Serializable
data class HopuTaskCompletionAppealDTO(
    val id: String,
    @JsonNames("evaluationId")
    @SerialName("evaluation_id")
    val evaluationId: String? = null,
    val reason: String,
    val status: String,
    @JsonNames("createdBy")
    @SerialName("created_by")
    val createdBy: String? = null,
    @JsonNames("createdAt")
    @SerialName("created_at")
    val createdAt: String,
)
