package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 月度阈值 DTO */
@Serializable
data class HopuMonthlyThresholdsDTO(
    val thresholds: Map<String, Double> = emptyMap(),
    val overrides: Map<String, Double> = emptyMap(),
    val defaults: Map<String, Double> = emptyMap(),
    val items: List<HopuMonthlyThresholdItemDTO> = emptyList(),
    val canEdit: Boolean = false,
)
