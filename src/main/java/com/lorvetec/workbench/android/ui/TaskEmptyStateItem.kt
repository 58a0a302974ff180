/*
 * Renders the list row shown when there are no tasks, showing a loading message while a load runs.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class TaskEmptyStateItem(
    private val emptyText: String,
    private val loading: MutableState<Boolean>,
    private val taskLoadError: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyTaskState(
            text = if (loading.value) {
                "正在加载待办"
            } else {
                emptyText
            },
            modifier = taskLoadError.value?.let { Modifier.testTag("todo.refresh.error") } ?: Modifier,
        )
    }
}
