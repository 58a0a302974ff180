/*
 * Draws the channel source card, with one row per source metric. Each bar is scaled against the
 * largest source total. A source's total falls back from total to count to 0, and the same chain
 * feeds both the scale and the displayed number.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuConversionDashboardDTO
import kotlin.math.max

@Composable
internal fun LazyItemScope.SourceItem(conversionState: MutableState<HopuConversionDashboardDTO?>) {
    DashboardSectionCard(title = "渠道来源") {
        val sources = conversionState.value?.sourceMetrics.orEmpty()
        // A null or empty sourceMetrics list shows a single placeholder row with zero counts and a
        // maxValue of 1.
        if (sources.isEmpty()) {
            DashboardSourceRow(name = "暂无渠道数据", total = 0, converted = 0, maxValue = 1)
        } else {
            // maxOf is reached only on a non-empty list. Clamping to 1 covers all-zero totals, so
            // totals of 0 and 0 give a maxValue of 1.
            val maxValue = max(1, sources.maxOf { it.total ?: it.count ?: 0 })
            sources.forEach { metric ->
                DashboardSourceRow(
                    name = metric.source,
                    total = metric.total ?: metric.count ?: 0,
                    converted = metric.converted ?: 0,
                    maxValue = maxValue
                )
            }
        }
    }
}
