/*
 * Serializable outcome entry in which only key is required; label, n and r90 fall back to their
 * defaults when absent from input.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupOutcomeDTO(
    val key: String,
    val label: String = "",
    val n: Int = 0,
    val r90: Double? = null,
)
