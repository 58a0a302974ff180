/*
 * Builds the placeholder row shown when the task list has no items. It picks a message from the
 * loading and error states and tags the row for tests when an error exists.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class TasksScreenEmptyItem(private val loading: MutableState<Boolean>, private val taskLoadError: MutableState<String?>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Loading takes priority: the error text shows only once loading is false. With no error,
        // it falls back to the no-tasks text.
        val message =
            if (tasksScreenLoading(loading)) "正在加载待办"
            else tasksScreenLoadError(taskLoadError) ?: "暂无进行中的任务"
        EmptyTaskState(
            message = message,
            modifier = if (tasksScreenLoadError(taskLoadError) != null) Modifier.testTag("todo.refresh.error") else Modifier,
        )
    }
}
