/*
 * Carries the segment id that confirms a direct recording upload, written as segment_id and also
 * read from segmentId.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuPhoneRecordingDirectConfirmIn(
    @SerialName("segment_id") @JsonNames("segmentId") val segmentId: String,
)
