/*
 * Binds the monthly filter controls to three shared states. It passes their current values down to
 * MonthlyFilters, along with remembered handlers that write user edits back into the same states,
 * closing the loop on recomposition.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvetec.workbench.android.api.HopuMonthlyBoardDTO

// 筛选器（角色 + 关键词 + 只看不合格）
internal class TaskBoardMonthlyFiltersItem(
    private val current: HopuMonthlyBoardDTO,
    private val role: MutableState<String>,
    private val keyword: MutableState<String>,
    private val failingOnly: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Values are read again on each recomposition, while the handlers are remembered once.
        // This works because each handler holds the MutableState itself, not a copy of its value.
        MonthlyFilters(
            current = current,
            role = role.value,
            onRoleChange = remember { RoleChangeHandler(role) },
            keyword = keyword.value,
            onKeywordChange = remember { KeywordChangeHandler(keyword) },
            failingOnly = failingOnly.value,
            onFailingChange = remember { FailingOnlyChangeHandler(failingOnly) }
        )
    }
}
