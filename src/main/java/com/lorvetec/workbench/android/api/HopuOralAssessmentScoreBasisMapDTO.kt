/*
 * Groups score-basis records as an optional overall entry, keyed section and tooth maps, and an
 * item list.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to null or empty collections instead of failing.
 */
@Serializable
data class HopuOralAssessmentScoreBasisMapDTO(
    val overall: HopuOralAssessmentScoreBasisDTO? = null,
    val sections: Map<String, HopuOralAssessmentScoreBasisDTO> = emptyMap(),
    val teeth: Map<String, HopuOralAssessmentScoreBasisDTO> = emptyMap(),
    val items: List<HopuOralAssessmentScoreBasisDTO> = emptyList(),
)
