/*
 * Holds a patient, a summary and a list of sections as one serializable object for the API layer.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits one still decodes, with sections as an empty
 * list.
 */
@Serializable
data class HopuFollowupPatientRecordsDTO(
    val patient: HopuFollowupRecordPatientDTO = HopuFollowupRecordPatientDTO(),
    val summary: HopuFollowupRecordSummaryDTO = HopuFollowupRecordSummaryDTO(),
    val sections: List<HopuFollowupRecordSectionDTO> = emptyList(),
)
