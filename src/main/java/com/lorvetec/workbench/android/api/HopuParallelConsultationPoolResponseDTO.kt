/*
 * Holds one page of parallel consultation pool results decoded from JSON, with paging counters,
 * scope, backlog count and an optional highlighted item and state.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Missing keys fall back to the defaults, so an empty JSON object decodes to an empty page with
 * limit 10 and scope "current". Decoding reads the snake_case keys and also accepts the camelCase
 * spellings.
 */
@Serializable
data class HopuParallelConsultationPoolResponseDTO(
    val items: List<HopuParallelConsultationPoolItemDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
    @SerialName("effective_scope") @JsonNames("effectiveScope") val effectiveScope: String = "current",
    @SerialName("backlog_count") @JsonNames("backlogCount") val backlogCount: Int = 0,
    @SerialName("highlight_item") @JsonNames("highlightItem") val highlightItem: HopuParallelConsultationPoolItemDTO? = null,
    @SerialName("highlight_state") @JsonNames("highlightState") val highlightState: String? = null,
)
