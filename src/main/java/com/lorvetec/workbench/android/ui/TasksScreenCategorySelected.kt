/*
 * Callback that writes the chosen task category, including null, into the shared selected-category
 * state through setSelectedCategory.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TasksScreenCategorySelected(private val selectedCategory: MutableState<TaskCategoryFilter?>) :
    (TaskCategoryFilter?) -> Unit {
    override fun invoke(category: TaskCategoryFilter?) {
        setSelectedCategory(selectedCategory, category)
    }
}
