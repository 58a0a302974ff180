/*
 * Holds an optional name, score, weight and key-value pair for kotlinx serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any field is absent.
 */
@Serializable
data class HopuOralAssessmentScoreInputDTO(
    val name: String? = null,
    val score: Int? = null,
    val weight: Double? = null,
    val key: String? = null,
    val value: String? = null,
)
