/*
 * Serializable manual annotation for one tooth, where only tooth is required and every other field
 * falls back to null when absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName on problemType repeats the property name, so its JSON key stays camelCase.
 */
@Serializable
data class HopuOralAssessmentManualAnnotationDTO(
    val id: String? = null,
    val tooth: String,
    @SerialName("problemType")
    val problemType: String? = null,
    val label: String? = null,
    val finding: String? = null,
    val note: String? = null,
)
