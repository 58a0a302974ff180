/*
 * Carries the HTTP status, the server's message and an optional error code from
 * HopuApiClient.validate, with flags that classify known errors by code or by status and message
 * text.
 */
package com.lorvetec.workbench.android.api

import java.io.IOException

class HopuApiException(
    val statusCode: Int,
    override val message: String,
    val code: String? = null
) : IOException(message) {
    val isAuthExpired: Boolean get() = statusCode == 401
    /**
     * A 409 counts here only when it carries no code.
     */
    val isVisitTaskCompletionConflict: Boolean get() = statusCode == 409 && code.isNullOrBlank()
    val isPhoneRecordingSegmentAlreadyStored: Boolean get() = code == "SEGMENT_CHECKSUM_CONFLICT" || (statusCode == 409 && message.contains("分片编号已存在但校验值不一致"))
    val isImplausiblePhoneRecordingSegment: Boolean get() = code == "SEGMENT_INDEX_IMPLAUSIBLE" || (statusCode == 409 && (message.contains("录音分片数量异常") || message.contains("录音分片数量和录音时长不匹配")))
    val isRecordingTaskAlreadyClaimed: Boolean get() = statusCode == 409 && code == "RECORDING_TASK_ALREADY_CLAIMED"
    val isStaleReliableRecordingUpload: Boolean get() = code == "SESSION_NOT_FOUND" || (
        statusCode == 404 && (
            message.contains("患者不存在") ||
                message.contains("录音会话不存在") ||
                message.contains("会议录音不存在")
            )
    )
}
