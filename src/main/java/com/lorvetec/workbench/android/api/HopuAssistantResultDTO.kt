/*
 * Defines the JSON shape of an assistant result, which kotlinx.serialization decodes into nullable
 * text fields, nested data, and lists of action items and metrics.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The item lists are written under snake_case keys and also read from camelCase aliases via
 * JsonNames, which needs the opt-in. Missing keys fall back to null or an empty list.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuAssistantResultDTO(
    val icon: String? = null,
    val title: String? = null,
    val summary: String? = null,
    @SerialName("completed_items")
    @JsonNames("completedItems")
    val completedItems: List<HopuAssistantActionItemDTO> = emptyList(),
    @SerialName("next_items")
    @JsonNames("nextItems")
    val nextItems: List<HopuAssistantActionItemDTO> = emptyList(),
    val type: String? = null,
    val message: String? = null,
    val data: HopuAssistantResultDataDTO? = null,
    val metrics: List<HopuAssistantMetricDTO> = emptyList(),
    val actions: List<HopuAssistantActionItemDTO> = emptyList()
)
