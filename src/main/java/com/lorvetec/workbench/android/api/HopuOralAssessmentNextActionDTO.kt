/*
 * Holds one next action from an oral assessment as a serializable data class.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only title must be present; relatedTeeth is read from "related_teeth" or "relatedTeeth", written
 * as "related_teeth", and defaults to empty.
 */
@Serializable
data class HopuOralAssessmentNextActionDTO(
    val id: String? = null,
    val priority: String? = null,
    val title: String,
    val description: String? = null,
    @SerialName("related_teeth") @JsonNames("relatedTeeth") val relatedTeeth: List<String> = emptyList(),
    val detail: String? = null
)
