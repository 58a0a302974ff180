/*
 * Holds one chairside finding for a photo and issue tag, read and written as JSON with snake_case
 * keys, and can name teeth, a region, a note and whether it was treated this visit.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding also accepts the camelCase keys in JsonNames when the Json instance allows alternative
 * names; fields with defaults may be absent, but photo_id and issue_tag are required.
 */
@Serializable
data class HopuChairsideFindingPayload(
    @SerialName("photo_id")
    @JsonNames("photoId")
    val photoId: String,
    @SerialName("issue_tag")
    @JsonNames("issueTag")
    val issueTag: String,
    @SerialName("tooth_code")
    @JsonNames("toothCode")
    val toothCode: String = "",
    @SerialName("tooth_codes")
    @JsonNames("toothCodes")
    val toothCodes: List<String> = emptyList(),
    @SerialName("region")
    val region: String = "",
    @SerialName("note")
    val note: String = "",
    @SerialName("treated_this_visit")
    @JsonNames("treatedThisVisit")
    val treatedThisVisit: Boolean = false,
)
