/*
 * Holds a checkup metrics DTO as a lazy-list item whose invoke draws only the last90 figures
 * through CheckupLast90Section.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuBusinessCheckupMetricsDTO

internal class TaskBoardCheckupLast90Item(private val metrics: HopuBusinessCheckupMetricsDTO) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        CheckupLast90Section(metrics.last90)
    }
}
