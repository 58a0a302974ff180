/*
 * Renders one visit-flow row of a lazy list and may trigger paging from it. invoke takes the row
 * from items, runs a keyed effect that calls loadMoreFlows with the shared list, total, loading
 * and error states when visitShouldLoadMoreFlows agrees, and draws a white card slice whose bottom
 * is rounded only for the final loaded row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuVisitRecordingFlowDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/** LazyList `itemsIndexed(items) { index, flow -> ... }` body for one visit flow row. */
internal class VisitRecordingItemContent(
    private val items: List<HopuVisitRecordingFlowDTO>,
    private val flows: MutableState<List<HopuVisitRecordingFlowDTO>>,
    private val flowsTotal: MutableIntState,
    private val scope: CoroutineScope,
    private val flowsLoading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val flowsError: MutableState<String?>,
    private val session: AppSession,
    private val range: String,
    private val status: String,
    private val pageSize: Int,
    private val detailFlowId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        // Keyed on the row id, loaded count and total, the effect reruns after each page lands or
        // the total changes, so a row re-checks whether another page is needed.
        LaunchedEffect(
        f.flowId,
        flows.value.size,
        flowsTotal.intValue,
    ) {
            if (visitShouldLoadMoreFlows(index, flows.value.size, flowsTotal.intValue)) {
                // The class's scope field is named explicitly because invoke's own scope
                // parameter, a LazyItemScope, shadows it.
                loadMoreFlows(
                    scope = this@VisitRecordingItemContent.scope, flowsLoading = flowsLoading,
                    loadingMore = loadingMore, flowsError = flowsError, flows = flows, flowsTotal = flowsTotal,
                    session = session, range = range, status = status, pageSize = pageSize,
                )
            }
        }
        // Compared against the loaded flows list: with five flows and loadingMore false, index 4
        // gets rounded bottom corners and 14dp bottom padding; while loading more, it keeps square
        // corners and 10dp.
        val isLastVisible = index == flows.value.lastIndex && !loadingMore.value
        Box(
            Modifier
                .fillMaxWidth()
                .then(
                    Modifier
                        .clip(if (isLastVisible) RoundedCornerShape(0.dp, 0.dp, 16.dp, 16.dp) else RoundedCornerShape(0.dp))
                        .background(Color.White)
                        .padding(start = 14.dp, end = 14.dp, bottom = if (isLastVisible) 14.dp else 10.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            VisitFlowRow(f, onClick = { detailFlowId.value = f.flowId })
        }
    }
}
