package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * 现场上传 session。
 *
 * @property recordId 记录 id。
 * @property sessionId 上传 session id。
 * @property photoId 照片 id。
 * @property uploadTargets 上传目标。
 * @property expiresAt 过期时间。
 * @property status 上传 session 状态。
 */
@Serializable
data class HopuChairsideSessionDTO(
    @SerialName("record_id")
    @JsonNames("recordId")
    val recordId: String,
    @SerialName("session_id")
    @JsonNames("sessionId")
    val sessionId: String,
    @SerialName("photo_id")
    @JsonNames("photoId")
    val photoId: String,
    @SerialName("upload_targets")
    @JsonNames("uploadTargets")
    val uploadTargets: List<HopuChairsideUploadTargetDTO> = emptyList(),
    @SerialName("expires_at")
    @JsonNames("expiresAt")
    val expiresAt: String? = null,
    val status: String = "open"
)
