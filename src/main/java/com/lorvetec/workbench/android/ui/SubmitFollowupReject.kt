/*
 * Sends a reject for the detail's item with the reason code and note read from state at call time.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

internal suspend fun submitFollowupReject(
    api: HopuApiClient,
    detail: HopuFollowupItemDetailDTO,
    codeState: MutableState<String>,
    noteState: MutableState<String>,
    onDone: (String) -> Unit,
    errorTextState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
) {
    runCatching {
        api.rejectFollowupItem(
            detail.itemId,
            codeState.value,
            noteState.value,
        )
    }
        .onSuccess {
            // On success, the caller gets a message built around the rejectLabel from the
            // response.
            onDone("已收掉：${it.rejectLabel}。这一条不算跟完，也不算漏跟")
        }
        .onFailure { ex ->
            errorTextState.value = ex.message
            // On failure, the exception message is shown and the flag is cleared, so the chips
            // become tappable again for a retry.
            submittingState.value = false
        }
}
