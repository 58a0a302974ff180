package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.PatientSourceFilterSection(
    sourceOptions: List<String>,
    selectedSource: String,
    onSourceChange: (String) -> Unit,
) {
    // The chip set is whatever list the caller passes in, not a fixed set.
    PatientFilterChipFlow(
        options = sourceOptions,
        selected = selectedSource,
        onSelected = onSourceChange,
    )
}
