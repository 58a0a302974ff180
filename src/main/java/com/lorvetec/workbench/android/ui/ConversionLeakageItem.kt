/*
 * Draws the funnel card for the conversion dashboard. Each stage definition's count is looked up
 * in the state's stageCounts. Each row is then scaled against totalPatients and gets the prior
 * stage's count for comparison. The card reads conversionState.value inside the composable, so it
 * recomposes whenever the state is replaced.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuConversionDashboardDTO
import kotlin.math.max

@Composable
internal fun LazyItemScope.ConversionLeakageItem(conversionState: MutableState<HopuConversionDashboardDTO?>) {
    DashboardSectionCard(title = "P1–P8 转化漏斗") {
        val stageValues = dashboardStageDefinitions.map { definition ->
            dashboardStageCount(conversionState.value?.stageCounts.orEmpty(), definition)
        }
        // Clamping to at least 1 keeps the scale usable when totalPatients is null or 0; for
        // example, a null total gives a maxValue of 1.
        val maxValue = max(1, conversionState.value?.totalPatients ?: 0)
        // For index 0, getOrNull(-1) yields null, so the first stage row gets no previous value.
        dashboardStageDefinitions.forEachIndexed { index, definition ->
            DashboardStageRow(
                label = dashboardStageDisplayLabel(definition),
                value = stageValues[index],
                maxValue = maxValue,
                previousValue = stageValues.getOrNull(index - 1),
                tint = definition.tint
            )
        }
    }
}
