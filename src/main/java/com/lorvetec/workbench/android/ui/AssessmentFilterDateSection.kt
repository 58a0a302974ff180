/*
 * Draws the date filter as a wrapping row of preset pills taken from
 * AssessmentListRules.datePresetOptions, then adds from/to range pickers below when the custom
 * preset is active. The caller owns all state: this class gets the current preset and dates and
 * passes each change back through the callbacks without storing anything.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

internal class AssessmentFilterDateSection(
    private val datePreset: String?,
    private val dateFrom: String?,
    private val dateTo: String?,
    private val onDateFromChange: (String?) -> Unit,
    private val onDateToChange: (String?) -> Unit,
    private val onDatePresetChange: (String?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (preset in AssessmentListRules.datePresetOptions) {
                FilterPillIos(
                    label = preset,
                    selected = datePreset == preset,
                    contentDescription = "assessmentFilter.datePreset.${preset.lowercase(Locale.US)}",
                    onClick = {
                        onDatePresetChange(if (datePreset == preset) null else preset)
                    },
                )
            }
        }
        // The custom preset reveals the explicit from/to range pickers.
        if (datePreset == "自定义") {
            Spacer(Modifier.height(10.dp))
            AssessmentFilterDateRangeIos(
                dateFrom = dateFrom,
                dateTo = dateTo,
                onDateFromChange = onDateFromChange,
                onDateToChange = onDateToChange,
            )
        }
    }
}
