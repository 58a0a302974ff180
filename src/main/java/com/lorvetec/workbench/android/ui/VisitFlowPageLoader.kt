/*
 * Loads the next page of visit flows for one date and status filter, taking the offset from the
 * rows held in Compose state. Callers must append each page to rows before the next call, or the
 * same offset is sent again.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowListResponse
import com.lorvetec.workbench.android.session.AppSession

internal class VisitFlowPageLoader(
    private val session: AppSession,
    private val requestedDate: String,
    private val requestedFilter: VisitFlowStatusFilterAndroid,
    private val rows: MutableState<List<HopuVisitFlowDTO>>,
) {
    // Next page of 10, starting after the rows already loaded.
    suspend operator fun invoke(): HopuVisitFlowListResponse =
        session.api.visitFlows(
            requestedDate,
            requestedFilter.apiValue,
            10,
            rows.value.size,
        )
}
