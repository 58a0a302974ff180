/*
 * Serializable analysis row; every property has a default, so decoding still succeeds when any key
 * is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupVisitAnalysisRowDTO(
    val label: String = "",
    val value: String = "",
    val source: String = "",
    val tone: String = "",
    val quote: Boolean = false,
    val speaker: String = "",
)
