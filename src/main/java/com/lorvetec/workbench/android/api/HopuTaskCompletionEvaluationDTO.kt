package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * 任务整体完成度评估记录。
 */
@Serializable
data class HopuTaskCompletionEvaluationDTO(
    val id: String,
    val score: Double? = null,
    val status: String,
    val source: String,
    @SerialName("original_score")
    @JsonNames("originalScore")
    val originalScore: Double? = null,
    @SerialName("override_reason")
    @JsonNames("overrideReason")
    val overrideReason: String? = null,
    @SerialName("override_by")
    @JsonNames("overrideBy")
    val overrideBy: String? = null,
    @SerialName("created_at")
    @JsonNames("createdAt")
    val createdAt: String,
    @SerialName("judgeable_weight")
    @JsonNames("judgeableWeight")
    val judgeableWeight: Int = 0,
    @SerialName("total_weight")
    @JsonNames("totalWeight")
    val totalWeight: Int = 0,
)
