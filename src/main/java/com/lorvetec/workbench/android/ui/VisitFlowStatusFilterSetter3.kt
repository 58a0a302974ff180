/*
 * Callback that stores the chosen status filter into the shared filter state, the same as
 * VisitFlowStatusFilterSetter4.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class VisitFlowStatusFilterSetter3(
    private val statusFilter: MutableState<VisitFlowStatusFilterAndroid>,
) : (VisitFlowStatusFilterAndroid) -> Unit {
    override fun invoke(filter: VisitFlowStatusFilterAndroid) {
        writeStatusFilter(statusFilter, filter)
    }
}
