/*
 * Handles a tap on the confirm choice by hiding the confirmation prompt and then launching the
 * suspend confirmation in the given scope, so the click returns at once.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ConfirmClickAction(
    private val scope: CoroutineScope,
    private val confirmVisible: MutableState<Boolean>,
    private val session: AppSession,
    private val onConfirmed: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val recordId: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The prompt is hidden before the launch, so it closes whether the request later succeeds,
        // fails or is cancelled.
        confirmVisible.value = false
        scope.launch {
            ConfirmSuspendAction(session, onConfirmed, busy, recordId, errorMessage).invoke()
        }
    }
}
