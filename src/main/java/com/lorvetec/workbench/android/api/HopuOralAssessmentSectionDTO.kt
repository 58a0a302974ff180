/*
 * Holds one section of an oral assessment as decoded from JSON, where only title must be present.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Missing fields fall back to null or empty lists, and scoreReason reads either score_reason or
 * scoreReason when decoding but is always written as score_reason.
 */
@Serializable
data class HopuOralAssessmentSectionDTO(
    val id: String? = null,
    val key: String? = null,
    val title: String,
    val level: String? = null,
    val score: Int? = null,
    @SerialName("score_reason")
    @JsonNames("scoreReason")
    val scoreReason: String? = null,
    val summary: String? = null,
    val findings: List<String> = emptyList(),
    val suggestions: List<String> = emptyList(),
    val limitations: List<String> = emptyList(),
    val content: String? = null,
    val items: List<String> = emptyList()
)
