package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Hopu phone recording policy.
 */
@Serializable
data class HopuPhoneRecordingConfigDTO(
    @SerialName("max_duration_minutes")
    @JsonNames("maxDurationMinutes")
    val maxDurationMinutes: Int? = null,
    @SerialName("meeting_max_duration_minutes")
    @JsonNames("meetingMaxDurationMinutes")
    val meetingMaxDurationMinutes: Int? = null,
    @SerialName("max_segment_seconds")
    @JsonNames("maxSegmentSeconds")
    val maxSegmentSeconds: Int? = null,
    @SerialName("upload_url")
    @JsonNames("uploadUrl")
    val uploadUrl: String? = null,
    val enabled: Boolean? = null,
    @SerialName("direct_upload_enabled")
    @JsonNames("directUploadEnabled")
    val directUploadEnabled: Boolean = false,
)
