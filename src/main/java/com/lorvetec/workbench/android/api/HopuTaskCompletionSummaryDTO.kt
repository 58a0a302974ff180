/*
 * Models a task completion summary exchanged as JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Keys absent from the input decode to defaults: no score, status "not_started", and no evaluation
 * id.
 */
@Serializable
data class HopuTaskCompletionSummaryDTO(
    val score: Double? = null,
    val status: String = "not_started",
    @SerialName("evaluation_id") @JsonNames("evaluationId")
    val evaluationId: String? = null,
)
