/*
 * Sends the chosen echo answer for a row's item and clears pendingId whether the call succeeds or
 * fails.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupEchoAnswerDTO
import com.lorvetec.workbench.android.api.HopuFollowupEchoRowDTO

internal suspend fun submitFollowupEchoAnswer(
    api: HopuApiClient,
    row: HopuFollowupEchoRowDTO,
    option: HopuFollowupEchoAnswerDTO,
    onAnswered: (String) -> Unit,
    pendingId: MutableState<String>,
) {
    runCatching { api.answerFollowupEcho(row.itemId, option.answer) }
        .onSuccess {
            pendingId.value = ""
            // Success reports one of two fixed messages; the longer one is used when the
            // response's internalReminderId is non-blank.
            onAnswered(if (!it.internalReminderId.isBlank()) "已记下，并提醒前台转告医生" else "已记下")
        }
        .onFailure { pendingId.value = "" }
}
