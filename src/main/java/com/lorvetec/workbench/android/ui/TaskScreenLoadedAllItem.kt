package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.todoLoadedAllCount

/**
 * Footer text shown at the end of a fully loaded task list.
 */
internal class TaskScreenLoadedAllItem(
    private val switchboardActive: Boolean,
    private val switchboardRows: List<HopuTaskDTO>,
    private val taskTotalState: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val label = "已加载全部 " + todoLoadedAllCount(taskTotalState.intValue, if (switchboardActive) switchboardRows.size else null) + " 条待办"
        Text(text = label, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.testTag("task.pagination.loadedAll"))
    }
}
