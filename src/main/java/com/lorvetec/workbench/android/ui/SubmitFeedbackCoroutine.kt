/*
 * Sends one item's selected feedback code, channel and note to the API. On success it passes the
 * result's toast text to onDone; on failure it stores the error message and ends the submitting
 * state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient

private suspend fun submitFeedbackCoroutine(
    api: HopuApiClient,
    itemId: String,
    channel: MutableState<String>,
    selectedCode: MutableState<String>,
    note: MutableState<String>,
    onDone: Function1<String, Unit>,
    errorText: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        api.submitFollowupFeedback(itemId, feedbackChannel(channel), selectedFeedbackCode(selectedCode), feedbackNote(note))
    }
        .onSuccess { onDone(it.toastText) }
        .onFailure {
            setFeedbackErrorText(errorText, it.message)
            // Only the failure path clears submitting here; on success the flag is left as it is.
            setSubmittingFeedback(submitting, false)
        }
}
