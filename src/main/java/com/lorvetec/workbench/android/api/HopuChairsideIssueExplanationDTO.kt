/*
 * Decodes a four-part issue explanation from JSON, with each part defaulting to empty, and yields
 * its non-blank parts as labelled segments.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsideIssueExplanationDTO(
    val observed: String = "",
    val meaning: String = "",
    @JsonNames("if_untreated")
    val ifUntreated: String = "",
    @JsonNames("next_step")
    val nextStep: String = "",
) {
    fun getHeroText(): String = observed.trim()

    /**
     * Excludes the observed segment, which getHeroText shows separately.
     */
    val restSegments: List<Pair<String, String>>
        get() = getSegments().filter { it.first != "看到了什么" }

    fun getSegments(): List<Pair<String, String>> {
        return listOf(
            "看到了什么" to observed,
            "这意味着什么" to meaning,
            "为什么建议关注" to ifUntreated,
            "建议怎么做" to nextStep,
        ).filter { (_, value) -> value.isNotBlank() }
    }
}
