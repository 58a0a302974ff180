/*
 * Sorts visit tasks into the status tabs, and matches is the single check for each task.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

enum class VisitTaskStatusFilter(val title: String) {
    All("全部"),
    InProgress("进行中"),
    Waiting("等待中");

    fun matches(task: HopuTaskDTO): Boolean {
        if (this == All) return true
        // AI tasks pass every filter, even before the visit-task check.
        if (isAiTask(task)) return true

        // A task counts as a visit task by its category or by having a visit flow ID; any other
        // task fails InProgress and Waiting.
        val isVisitTask = task.category == "visit_task" || task.visitFlowId != null
        if (!isVisitTask) return false

        val status = effectiveTaskStatus(task)
        return when (this) {
            // This branch is never reached because of the early return, but when needs it to be
            // exhaustive.
            All -> true
            // InProgress also takes tasks that wait on a consultation decision or need capture
            // follow-up.
            InProgress -> status == "in_progress" ||
                status == "awaiting_consultation_decision" ||
                needsCaptureFollowup(task)

            // Waiting accepts the English code or the same text as Waiting's title.
            Waiting -> status == "waiting" ||
                status == "等待中"
        }
    }
}
