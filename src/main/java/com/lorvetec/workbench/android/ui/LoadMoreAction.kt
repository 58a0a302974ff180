/*
 * Wraps the load-more click as a no-argument function object that hands the coroutine scope and
 * the screen's paging state to loadMoreFacts.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuProfileFactDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class LoadMoreAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val session: AppSession,
    private val patientId: String,
    private val facts: MutableState<List<HopuProfileFactDTO>>,
    private val category: MutableState<String?>,
    private val total: MutableState<Int>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The same MutableState holders go in on every click, so loadMoreFacts works on the screen's
     * live list, category, total, loading flag and error.
     */
    override fun invoke() = scope.loadMoreFacts(loading, session, patientId, facts, category, total, error)
}
