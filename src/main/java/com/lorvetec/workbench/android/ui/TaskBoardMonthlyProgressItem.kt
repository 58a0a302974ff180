/*
 * Wraps MonthProgressLine as a lazy-list item, passing the whole board DTO and ignoring the item
 * scope.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuMonthlyBoardDTO

// 月度总进度行
internal class TaskBoardMonthlyProgressItem(
    private val current: HopuMonthlyBoardDTO
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        MonthProgressLine(current)
    }
}
