package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuAssessmentPhonePrecheckDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These properties only alias value, so each state can be read and written by its role name.
 */
private var MutableState<String>.phone: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.guardian: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.archived: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<Boolean>.open: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.draftCode: String
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<String?>.errorText: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<HopuAssessmentPhonePrecheckDTO?>.precheck: HopuAssessmentPhonePrecheckDTO?
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<HopuAssessmentDeliveryDTO?>.delivery: HopuAssessmentDeliveryDTO?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.syncedProgress: String
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<String>.lastQrUrl: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableIntState.pollVersion: Int
    get() = intValue
    set(value) {
        intValue = value
    }

/**
 * Map a thrown error to a short, user-facing message.
 */
internal fun errorMessage(error: Throwable): String = when (error) {
    is IOException -> "网络连接失败，请稍后重试"
    else -> error.message ?: "操作失败，请重试"
}

/**
 * Authorize the assessment with the typed phone and update the screen from the
 * returned assessment, remembering a non-blank advisor QR url.
 */
private fun submit(
    canSubmit: Boolean,
    scope: CoroutineScope,
    precheck: MutableState<HopuAssessmentPhonePrecheckDTO?>,
    busy: MutableState<Boolean>,
    client: HopuApiClient,
    dto: HopuOralAssessmentDTO,
    onUpdated: (HopuOralAssessmentDTO) -> Unit,
    errorText: MutableState<String?>,
    phone: MutableState<String>,
    guardian: MutableState<Boolean>,
    archived: MutableState<Boolean>,
    lastQrUrl: MutableState<String>,
    syncedProgress: MutableState<String>,
) {
    // Ignores taps while a request is running or before a phone precheck has arrived.
    if (!canSubmit || precheck.value == null || busy.value) return
    scope.launch {
        busy.value = true
        // Clears any old message before the request so a retry does not show a stale error.
        errorText.errorText = null
        try {
            val updated = client.authorizeOralAssessment(
                dto.id, phone.phone, if (guardian.guardian) "guardian" else "self",
            )
            archived.archived = true
            // Only a non-blank url replaces the stored one; a null or blank url keeps the previous
            // QR.
            updated.advisorQrUrl?.takeIf { it.isNotBlank() }?.let { lastQrUrl.lastQrUrl = it }
            syncedProgress.syncedProgress = AssessmentListRules.progress(updated)
            onUpdated(updated)
        } catch (error: Exception) {
            // Coroutine cancellation is rethrown so it still stops the coroutine and is never
            // shown to the user as an error.
            if (error is CancellationException) throw error
            errorText.errorText = errorMessage(error)
        } finally {
            // Runs on success, failure and cancellation, so busy can never stay true and lock out
            // later taps.
            busy.busy = false
        }
    }
}

/** Regenerate the delivery QR; clear the poll deadline and bump the poll version. */
internal fun refreshQr(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: HopuApiClient,
    dto: HopuOralAssessmentDTO,
    pollDeadlineRef: LongArray,
    delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    errorText: MutableState<String?>,
    pollVersion: MutableIntState,
) {
    if (busy.value) return
    scope.launch {
        busy.value = true
        try {
            val dlv = client.refreshAssessmentQr(dto.id)
            delivery.value = dlv
            // Unlike submit, the error is cleared only after the refresh succeeds.
            errorText.errorText = null
            // The deadline sits in a one-element array, so this write is seen by whoever holds the
            // same array.
            pollDeadlineRef[0] = 0L
            pollVersion.pollVersion = pollVersion.pollVersion + 1
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorText.errorText = errorMessage(error)
        } finally {
            busy.busy = false
        }
    }
}
