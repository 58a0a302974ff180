/*
 * A no-argument callback that raises the shared flow-retry counter by one each time it runs.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

// flowsRetry 计数 +1
internal class TaskBoardVisitFlowsRetry(
    private val flowsRetry: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setVisitFlowsRetryValue(flowsRetry, visitFlowsRetryValue(flowsRetry) + 1)
    }
}
