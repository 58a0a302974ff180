/*
 * Holds an intraoral upload session as a serializable record: its ids, an optional staging prefix
 * and expiry, a list of upload targets, and a status.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts snake_case or camelCase keys, and encoding writes snake_case. The record,
 * session and target set ids and the status must be present; other fields fall back to null or an
 * empty list.
 */
@Serializable
data class HopuIntraoralUploadSessionDTO(
    @SerialName("record_id")
    @JsonNames("recordId")
    val recordId: String,
    @SerialName("session_id")
    @JsonNames("sessionId")
    val sessionId: String,
    @SerialName("target_set_id")
    @JsonNames("targetSetId")
    val targetSetId: String,
    @SerialName("staging_prefix")
    @JsonNames("stagingPrefix")
    val stagingPrefix: String? = null,
    @SerialName("upload_targets")
    @JsonNames("uploadTargets")
    val uploadTargets: List<HopuIntraoralUploadTargetDTO> = emptyList(),
    @SerialName("expires_at")
    @JsonNames("expiresAt")
    val expiresAt: String? = null,
    val status: String,
    @SerialName("photo_set_id")
    @JsonNames("photoSetId")
    val photoSetId: String? = null,
)
