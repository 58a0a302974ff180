/*
 * Describes one recorded segment ahead of its direct upload: its index, duration and overlap in
 * seconds, declared SHA-256, byte size, file name and content type, sent as JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts either the snake_case key or its camelCase JsonNames alternative, but encoding
 * writes only the snake_case name; filename has no annotations, so it uses the same key both ways.
 */
@Serializable
data class HopuPhoneRecordingDirectUploadIn(
    @SerialName("segment_id") @JsonNames("segmentId") val segmentId: String,
    @SerialName("segment_index") @JsonNames("segmentIndex") val segmentIndex: Int,
    @SerialName("duration_seconds") @JsonNames("durationSeconds") val durationSeconds: Int,
    @SerialName("overlap_seconds") @JsonNames("overlapSeconds") val overlapSeconds: Int,
    @SerialName("declared_sha256") @JsonNames("declaredSHA256") val declaredSHA256: String,
    @SerialName("size_bytes") @JsonNames("sizeBytes") val sizeBytes: Long,
    val filename: String,
    @SerialName("content_type") @JsonNames("contentType") val contentType: String,
)
