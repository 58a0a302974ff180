/*
 * Keys each lazy-list task row by the task's id and ignores the row index.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal object TasksScreenItemKey : (Int, HopuTaskDTO) -> Any {
    override fun invoke(index: Int, task: HopuTaskDTO): Any = task.id
}
