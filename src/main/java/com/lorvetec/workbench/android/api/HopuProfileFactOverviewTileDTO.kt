/*
 * Holds one serializable profile-fact overview tile: required key, label and category, plus
 * optional count, highlight flag, text lines, chips and metric.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; they then become zero, false, empty
 * lists or a null metric.
 */
@Serializable
data class HopuProfileFactOverviewTileDTO(
    val key: String,
    val label: String,
    val category: String,
    val count: Int = 0,
    val highlight: Boolean = false,
    val lines: List<String> = emptyList(),
    val chips: List<HopuProfileFactChipDTO> = emptyList(),
    val metric: HopuProfileFactMetricDTO? = null,
)
