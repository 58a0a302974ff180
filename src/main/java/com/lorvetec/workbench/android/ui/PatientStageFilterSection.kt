/*
 * Shows stage chips built by mapping each patientStageOptions entry to its apiValue. The chip
 * options, and so the strings this selection works with, are those apiValue strings.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.PatientStageFilterContent(
    selectedStage: String,
    onStageChange: (String) -> Unit,
) {
    PatientFilterChipFlow(
        options = patientStageOptions.map { it.apiValue },
        selected = selectedStage,
        onSelected = onStageChange,
    )
}
