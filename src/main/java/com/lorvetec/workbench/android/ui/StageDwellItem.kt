/*
 * Draws the card for average dwell per stage. One stage is filtered out, and each remaining
 * stage's dwell days are looked up in the state's stageDwell. The rows are scaled to the longest
 * dwell and followed by a fixed caption.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuConversionDashboardDTO
import kotlin.math.max

@Composable
internal fun LazyItemScope.StageDwellItem(conversionState: MutableState<HopuConversionDashboardDTO?>) {
    DashboardSectionCard(title = "各阶段平均停留时长") {
        // Drops the stage whose rawValue equals this literal, so that stage gets no dwell row.
        val definitions = dashboardStageDefinitions.filter { it.rawValue != "沉睡唤醒" }
        val dwellValues = definitions.map { definition ->
            dashboardStageDwell(conversionState.value?.stageDwell.orEmpty(), definition)
        }
        // The scale never falls below 1.0, and maxOrNull's null case covers an empty definitions
        // list. For example, dwells of 0.5 and 0.8 give a maxDays of 1.0, so neither bar is full.
        val maxDwell = max(1.0, dwellValues.maxOrNull() ?: 1.0)
        // dwellValues is mapped from definitions, so the two lists share index order.
        definitions.forEachIndexed { index, definition ->
            DashboardDwellRow(
                label = dashboardStageDisplayLabel(definition),
                days = dwellValues[index],
                maxDays = maxDwell
            )
        }
        // This caption is fixed text and does not depend on the state's data.
        Text(
            text = "停留越久越可能流失，「治疗履约」「未成交跟进」是周期最长的环节。",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
