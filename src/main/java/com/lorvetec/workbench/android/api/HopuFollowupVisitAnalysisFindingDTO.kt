/*
 * Carries one finding as six text fields that kotlinx.serialization converts to and from JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so JSON missing any key still decodes.
 */
@Serializable
data class HopuFollowupVisitAnalysisFindingDTO(
    val label: String = "",
    val text: String = "",
    val detail: String = "",
    val evidenceLevel: String = "",
    val owner: String = "",
    val quote: String = "",
)
