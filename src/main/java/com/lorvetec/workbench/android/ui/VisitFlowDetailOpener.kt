/*
 * Callable that selects a visit flow, then refreshes its detail from the API in a coroutine on the
 * given scope.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VisitFlowDetailOpener(
    private val flow: HopuVisitFlowDTO,
    private val scope: CoroutineScope,
    private val selected: MutableState<HopuVisitFlowDTO?>,
    private val visitFlowDetailLoadError: MutableState<String?>,
    private val session: AppSession,
) : () -> Unit {
    override fun invoke() {
        // Show the list row right away, then replace it with the freshly loaded detail.
        writeSelectedFlow(selected, flow)
        // Clears any error left by an earlier selection.
        writeVisitFlowDetailLoadError(visitFlowDetailLoadError, null)
        scope.launch {
            // Results apply only while this flow is still selected, so a late reply for a flow the
            // user has since left is dropped.
            runCatching { session.api.visitFlow(flow.id) }
                .onSuccess { if (selected.value?.id == flow.id) writeSelectedFlow(selected, it) }
                .onFailure { if (selected.value?.id == flow.id) writeVisitFlowDetailLoadError(visitFlowDetailLoadError, "流程详情刷新失败") }
        }
    }
}
