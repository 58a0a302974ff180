/*
 * Serializable request body carrying monthly threshold values keyed by string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Null map values are encoded as JSON null entries.
 */
@Serializable
data class HopuMonthlyThresholdsUpdateBody(
    val thresholds: Map<String, Double?>,
)
