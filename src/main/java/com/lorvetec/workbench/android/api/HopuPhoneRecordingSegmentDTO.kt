/*
 * Holds one phone-recording segment as JSON, written with snake_case keys and read from either
 * snake_case or camelCase keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in is needed because JsonNames is experimental; its alternate names apply only when
 * decoding. Only id and segmentIndex lack defaults, so decoding fails without them, while absent
 * optional keys become null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuPhoneRecordingSegmentDTO(
    val id: String,
    @SerialName("session_id") @JsonNames("sessionId") val sessionId: String? = null,
    @SerialName("segment_id") @JsonNames("segmentId") val segmentId: String? = null,
    @SerialName("segment_index") @JsonNames("segmentIndex") val segmentIndex: Int,
    @SerialName("object_key") @JsonNames("objectKey") val objectKey: String? = null,
    @SerialName("public_url") @JsonNames("publicUrl") val publicUrl: String? = null,
    @SerialName("checksum_sha256") @JsonNames("checksumSHA256") val checksumSHA256: String? = null,
    @SerialName("duration_seconds") @JsonNames("durationSeconds") val durationSeconds: Int? = null,
    val status: String? = null,
)
