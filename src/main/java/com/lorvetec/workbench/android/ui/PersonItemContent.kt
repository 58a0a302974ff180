/*
 * Renders one row of the monthly person list by index. When that row matches the last loaded row,
 * it starts loading the next page. The row's card reports a chosen dimension, which is stored
 * together with the staff id and the board's month as the opened item. items supplies the row
 * being drawn. itemsState and the remaining states are passed straight to the load-more call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lorvetec.workbench.android.api.HopuMonthlyBoardDTO
import com.lorvetec.workbench.android.api.HopuMonthlyPersonRowDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class PersonItemContent(
    private val items: List<HopuMonthlyPersonRowDTO>,
    private val itemsState: SnapshotStateList<HopuMonthlyPersonRowDTO>,
    private val coroutineScope: CoroutineScope,
    private val boardState: MutableState<HopuMonthlyBoardDTO?>,
    private val loadingMoreState: MutableState<Boolean>,
    private val session: AppSession,
    private val roleState: MutableState<String>,
    private val keywordState: MutableState<String>,
    private val failingOnlyState: MutableState<Boolean>,
    private val current: HopuMonthlyBoardDTO,
    private val openedState: MutableState<MonthlyOpened?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val dto = items[index]
        // Reaching the last loaded row requests the next page.
        if (dto.staffId == itemsState.lastOrNull()?.staffId) {
            // The effect is keyed on staffId and list size. It restarts only when the list size or
            // the last row changes, not on every recomposition of this row.
            LaunchedEffect(dto.staffId, itemsState.size) {
                taskBoardMonthlyContentLoadMore(
                    itemsState,
                    coroutineScope,
                    boardState,
                    loadingMoreState,
                    session,
                    roleState,
                    keywordState,
                    failingOnlyState,
                )
            }
        }
        // The month comes from current, the board held since this object was built, not from
        // boardState.
        MonthlyPersonCard(dto) { dimension ->
            setMonthlyOpened(
                openedState,
                MonthlyOpened(dto.staffId, dimension, current.month),
            )
        }
    }
}
