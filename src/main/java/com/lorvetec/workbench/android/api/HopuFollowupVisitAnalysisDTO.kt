/*
 * Holds a serializable follow-up visit analysis record whose fields all default to empty values,
 * and derives a short month-day label from its business date.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupVisitAnalysisDTO(
    val itemId: String = "",
    val opportunityId: String = "",
    val reportId: String = "",
    val businessDate: String = "",
    val header: HopuFollowupVisitAnalysisHeaderDTO = HopuFollowupVisitAnalysisHeaderDTO(),
    val profileRows: List<HopuFollowupVisitAnalysisRowDTO> = emptyList(),
    val todayRows: List<HopuFollowupVisitAnalysisRowDTO> = emptyList(),
    val review: HopuFollowupVisitAnalysisReviewDTO = HopuFollowupVisitAnalysisReviewDTO(),
) {
    val dayText: String
        get() {
            val parts = businessDate.split("-").mapNotNull { it.toIntOrNull() }
            // A value ending in -03-07 yields 3月7日 with leading zeros dropped; unless exactly
            // three numeric parts remain, the raw businessDate is shown unchanged.
            return if (parts.size == 3) "${parts[1]}月${parts[2]}日" else businessDate
        }
}
