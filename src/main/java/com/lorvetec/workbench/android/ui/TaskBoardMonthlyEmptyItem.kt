/*
 * Renders the placeholder row for an empty person list. It reads the three shared filter states
 * only to pick its message, so the same empty list reads as "no data this month" or "nobody
 * matches" depending on the filters.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 人员列表为空占位
internal class TaskBoardMonthlyEmptyItem(
    private val keyword: MutableState<String>,
    private val role: MutableState<String>,
    private val failingOnly: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The list counts as unfiltered only if all three hold. For example, an empty keyword with
        // role "all" but failingOnly on gives the no-match text.
        val isEmptyAll = keyword.value.isEmpty() &&
            role.value == "all" &&
            !failingOnly.value
        // The testTag gives UI tests a fixed handle on this row whichever message is shown.
        Text(
            if (isEmptyAll) "这个月还没有考核数据" else "没有符合筛选的人",
            Modifier.fillMaxWidth().padding(vertical = 30.dp).testTag("taskBoard.monthly.empty"),
            color = hopuWarmGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
