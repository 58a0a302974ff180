/*
 * Draws one pill for each (value, label) pair in AssessmentListRules.progressOptions. The pill
 * whose value matches the caller's progress is shown as selected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class AssessmentFilterProgressSection(
    private val progress: String?,
    private val onProgressChange: (String?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((value, label) in AssessmentListRules.progressOptions) {
                // A null progress counts as an empty string, so when no filter is set the option
                // with an empty value is the one marked selected.
                val selected = (progress ?: "") == value
                FilterPillIos(
                    label = label,
                    selected = selected,
                    contentDescription = "assessmentFilter.progress.${value.ifEmpty { "all" }}",
                    onClick = { onProgressChange(value.ifEmpty { null }) },
                )
            }
        }
    }
}
