/*
 * Tab-change callback that stores whichever tab it is given, without comparing it to the current
 * tab.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

class TaskBoardTabChangeHandler(
    private val taskBoardTab: MutableState<TaskBoardTab>,
) : (TaskBoardTab) -> Unit {
    override fun invoke(tab: TaskBoardTab) {
        setTaskBoardTab(taskBoardTab, tab)
    }
}
