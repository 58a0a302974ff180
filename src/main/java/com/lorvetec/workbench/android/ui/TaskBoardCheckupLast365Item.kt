/*
 * Holds a checkup metrics DTO as a lazy-list item; invoke passes CheckupLast365Section both the
 * last365 figures and the whole metrics object.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuBusinessCheckupMetricsDTO

internal class TaskBoardCheckupLast365Item(private val metrics: HopuBusinessCheckupMetricsDTO) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        CheckupLast365Section(metrics.last365, metrics)
    }
}
