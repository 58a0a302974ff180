/*
 * Starts a reject submission on tap. It raises the submitting flag at once, then launches
 * submitFollowupReject on the given scope with the current selection, note and callbacks.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowupRejectSubmitClick(
    private val scope: CoroutineScope,
    private val submittingState: MutableState<Boolean>,
    private val api: HopuApiClient,
    private val detail: HopuFollowupItemDetailDTO,
    private val codeState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val onDone: (String) -> Unit,
    private val errorTextState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before launching, so the reason chips are disabled at once, before the
        // request starts.
        submittingState.value = true
        scope.launch { submitFollowupReject(api, detail, codeState, noteState, onDone, errorTextState, submittingState) }
    }
}
