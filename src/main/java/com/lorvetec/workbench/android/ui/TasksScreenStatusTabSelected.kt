/*
 * Switching status tabs clears any category filter, stores the tab, and adopts the tab's
 * visit-status filter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TasksScreenStatusTabSelected(
    private val selectedCategory: MutableState<TaskCategoryFilter?>,
    private val selectedTab: MutableState<TaskTab>,
    private val selectedVisitStatus: MutableState<VisitTaskStatusFilter>,
) : (TaskStatusTab) -> Unit {
    override fun invoke(statusTab: TaskStatusTab) {
        setSelectedCategory(selectedCategory, null)
        setSelectedTab(selectedTab, statusTab.tab)
        // On the Completed tab, the previously selected visit status is kept rather than replaced.
        if (statusTab.tab != TaskTab.Completed) {
            setSelectedVisitStatus(selectedVisitStatus, statusTab.visitStatus)
        }
    }
}
