/*
 * Reopens a follow-up item in the background. The reply's toastText goes to onChanged, and on
 * failure the error text, or a fixed fallback, goes to the notice.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowupDetailReopen(
    private val scope: CoroutineScope,
    private val api: HopuApiClient,
    private val itemId: String,
    private val onChanged: (String) -> Unit,
    private val notice: MutableState<String>,
) : Function0<Unit> {
    /**
     * invoke returns at once, and both outcomes arrive later from scope.
     */
    override fun invoke() { scope.launch { runCatching { api.reopenFollowupItem(itemId) }.onSuccess { onChanged(it.toastText) }.onFailure { setFollowupDetailNotice(notice, it.message ?: "重新打开失败") } } }
}
