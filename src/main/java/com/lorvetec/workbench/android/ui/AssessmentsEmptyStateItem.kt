/*
 * A lazy-list item that ignores its item scope and shows AssessmentEmptyState with the text given
 * at construction.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal class AssessmentsEmptyStateItem(
    private val assessmentEmptyText: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        AssessmentEmptyState(assessmentEmptyText)
    }
}
