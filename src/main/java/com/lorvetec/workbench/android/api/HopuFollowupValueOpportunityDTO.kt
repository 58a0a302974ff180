/*
 * Holds one follow-up value opportunity as strings and lists, with nested quote objects under
 * evidence, and converts it with kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has an empty default, so a missing key decodes to an empty value.
 */
@Serializable
data class HopuFollowupValueOpportunityDTO(
    val id: String = "", val projectText: String = "", val doctor: String = "", val concerns: List<String> = emptyList(),
    val nextMove: String = "", val blockerText: String = "", val evidence: List<HopuFollowupValueQuoteDTO> = emptyList(),
    val intentLevel: String = "", val visitDone: String = "",
)
