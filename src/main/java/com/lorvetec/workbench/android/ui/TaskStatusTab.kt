/*
 * Status tabs that each pair a title and tint with the TaskTab and VisitTaskStatusFilter they
 * stand for. countOf reads the matching count from a counts object, and of maps a tab and filter
 * pair back to an entry.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO

/** color 对齐 `hopuPrimary`/`hopuWarmGrayDeep`/`hopuWarmGray`/`hopuSuccess`。 */
enum class TaskStatusTab(
    val title: String,
    val tab: TaskTab,
    val visitStatus: VisitTaskStatusFilter,
    val tint: Color,
) {
    All("全部", TaskTab.Today, VisitTaskStatusFilter.All, hopuPrimary),
    InProgress("进行中", TaskTab.Today, VisitTaskStatusFilter.InProgress, hopuWarmGrayDeep),
    Waiting("等待中", TaskTab.Today, VisitTaskStatusFilter.Waiting, hopuWarmGray),
    Completed("已完成", TaskTab.Completed, VisitTaskStatusFilter.All, hopuSuccess),
    ;

    /** 等待中 Tab 不显示任务大类筛选入口。 */
    val showsCategoryFilter: Boolean get() = this != Waiting

    fun countOf(counts: HopuTaskStatusCountsDTO): Int = when (this) {
        All -> counts.all
        InProgress -> counts.inProgress
        Waiting -> counts.waiting
        Completed -> counts.completed
    }

    companion object {
        /**
         * Every entry's own tab and visitStatus map back to that entry, and Completed wins over
         * any filter. For example, of(Journey, InProgress) gives InProgress, while of(Journey,
         * All) gives All.
         */
        fun of(tab: TaskTab, visitStatus: VisitTaskStatusFilter): TaskStatusTab = when {
            tab == TaskTab.Completed -> Completed
            visitStatus == VisitTaskStatusFilter.InProgress -> InProgress
            visitStatus == VisitTaskStatusFilter.Waiting -> Waiting
            else -> All
        }
    }
}
