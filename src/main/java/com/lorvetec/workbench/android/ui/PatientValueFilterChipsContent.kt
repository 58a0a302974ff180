package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class PatientValueFilterChipsContent(
    private val options: List<String>,
    private val labelFor: (String) -> String,
    private val selected: String?,
    private val onChange: (String) -> Unit,
) {
    /**
     * Emits one chip per option, in list order. A null selection highlights no chip.
     */
    @Composable
    fun FlowRowScope.Content() {
        options.forEach { item ->
            HopuChoiceChip(
                text = labelFor(item),
                selected = selected == item,
                textStyleOverride = PatientFilterTextStyle,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                onClick = remember(onChange, item) {
                    PatientValueFilterChoiceAction(
                        onChange = onChange,
                        item = item,
                    )
                },
            )
        }
    }
}
