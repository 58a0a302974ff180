/*
 * Serializable task evidence whose summary and fact ID list fall back to null and empty when
 * absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class LorveTecTaskEvidenceDTO(
    val summary: String? = null,
    @SerialName("evidence_fact_ids") @JsonNames("evidenceFactIds") val evidenceFactIds: List<String> = emptyList(),
)
