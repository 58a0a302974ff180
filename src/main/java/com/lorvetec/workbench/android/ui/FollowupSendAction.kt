/*
 * Sends the selected ids as one batch request inside the given coroutine scope, using a shared
 * boolean state so a repeated tap while the request is running starts no second send.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FollowupSendAction(
    private val selectedIds: List<String>,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val api: HopuApiClient,
    private val onDone: (String) -> Unit,
    private val errorTextState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Skips the request when isSending reports the flag set or when no ids are selected.
        if (!isSending(sendingState) && selectedIds.isNotEmpty()) {
            setSending(sendingState, true)
            scope.launch {
                // runCatching sends any thrown exception, including cancellation, to onFailure.
                runCatching { api.sendFollowupBatch(selectedIds) }
                    .onSuccess { dto ->
                        onDone("${dto.summary}。${dto.notice}")
                    }
                    .onFailure { e ->
                        setErrorText(errorTextState, e.message)
                        // Only the failure branch passes false back; success leaves the flag set.
                        setSending(sendingState, false)
                    }
            }
        }
    }
}
