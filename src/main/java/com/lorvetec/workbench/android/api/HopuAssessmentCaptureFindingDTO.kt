/*
 * Serializable finding record; decoding fails without issueTag, while toothCode and region default
 * to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssessmentCaptureFindingDTO(
    val toothCode: String? = null,
    val region: String? = null,
    val issueTag: String,
)
