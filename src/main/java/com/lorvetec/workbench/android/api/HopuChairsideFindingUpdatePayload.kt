/*
 * Carries a partial update to a chairside finding; JSON keys are snake_case, and camelCase keys
 * are also accepted when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A missing key decodes to null, so any subset of fields may be sent.
 */
@Serializable
data class HopuChairsideFindingUpdatePayload(
    @SerialName("issue_tag")
    @JsonNames("issueTag")
    val issueTag: String? = null,
    @SerialName("tooth_code")
    @JsonNames("toothCode")
    val toothCode: String? = null,
    @SerialName("treated_this_visit")
    @JsonNames("treatedThisVisit")
    val treatedThisVisit: Boolean? = null,
)
