/*
 * Shows one chip group whose options come wholly from the caller. The current selection and the
 * change callback pass through unchanged, so the source choices can differ per call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.PatientSourceFilterContent(
    options: List<String>,
    selectedSource: String,
    onSourceChange: (String) -> Unit,
) {
    PatientFilterChipFlow(
        options = options,
        selected = selectedSource,
        onSelected = onSourceChange,
    )
}
