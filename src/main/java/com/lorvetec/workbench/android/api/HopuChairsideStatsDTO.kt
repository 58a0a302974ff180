/*
 * Serializable counters whose toothFindings also decodes from the key tooth_findings, plus a
 * factory that derives every counter from a list of codes.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsideStatsDTO(
    val total: Int = 0,
    val teeth: Int = 0,
    val area: Int = 0,
    @JsonNames("tooth_findings") val toothFindings: Int = 0,
) {
    companion object {
        fun fromToothCodes(toothCodes: List<String>): HopuChairsideStatsDTO {
            val normalized = toothCodes.map { it.trim() }
            val teeth = normalized.filter { it.isNotEmpty() }
            // Blank codes count as area. For example, [" 11", "", "11", " "] gives total 4, teeth
            // 1 (distinct), area 2 and toothFindings 2.
            return HopuChairsideStatsDTO(
                total = normalized.size,
                teeth = teeth.toSet().size,
                area = normalized.size - teeth.size,
                toothFindings = teeth.size,
            )
        }
    }
}
