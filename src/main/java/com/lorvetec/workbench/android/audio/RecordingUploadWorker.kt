package com.lorvetec.workbench.android.audio

import androidx.work.ExistingWorkPolicy
import com.lorvetec.workbench.android.api.HopuApiException
import java.io.IOException

internal const val RECORDING_UPLOAD_SWEEP_INTERVAL_MINUTES = 15L

internal const val MAX_RECORDING_UPLOAD_ATTEMPTS = 10

/**
 * Appends to a pending upload chain for the same name, or replaces the chain if it has already
 * finished, failed or been cancelled.
 */
internal fun recordingUploadExistingWorkPolicy(): ExistingWorkPolicy =
    ExistingWorkPolicy.APPEND_OR_REPLACE

internal fun recordingUploadRecoveryPolicy(): ExistingWorkPolicy =
    ExistingWorkPolicy.REPLACE

/**
 * Only timeouts, rate limits, server errors and I/O failures retry. Other 4xx and unknown errors
 * stop automatic retries.
 */
internal fun isRetryableRecordingUploadError(error: Throwable): Boolean = when (error) {
    is HopuApiException ->
        error.statusCode == 408 || error.statusCode == 429 || error.statusCode >= 500
    is IOException -> true
    else -> false
}

internal fun isVisitTaskIdempotencyConflict(error: HopuApiException): Boolean =
    error.statusCode == 409 && error.code == "IDEMPOTENCY_CONFLICT"

internal fun recordingUploadBlockedMessage(error: Throwable): String =
    when (error) {
        is HopuApiException -> {
            // 409 is tested before the 400..499 range so conflicts get their own message.
            if (error.statusCode == 409) {
                "录音任务状态冲突：${error.message}。请确认任务状态后手动重试"
            } else if (error.statusCode in 400..499) {
                "录音上传请求未被接受：${error.message}。请检查后手动重试"
            } else {
                error.message
            }
        }
        else -> "录音后台处理异常，自动重试已停止，请手动重试"
    }
