/*
 * Renders the empty-state row of the visit flow list, using the message that the current status
 * filter provides.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VisitFlowEmptyItem(
    private val statusFilter: MutableState<VisitFlowStatusFilterAndroid>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        VisitFlowEmptyState(readStatusFilter(statusFilter).emptyText)
    }
}
