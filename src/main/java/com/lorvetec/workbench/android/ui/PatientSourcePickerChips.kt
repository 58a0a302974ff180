/*
 * Renders one filter chip per option string in a flow row, highlighting every chip whose text
 * equals the current selection and passing the tapped option to the callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class PatientSourcePickerChips(
    private val options: List<String>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        options.forEach { option ->
            FilterChip(
                selected = selected == option,
                onClick = remember(onSelect, option) { { onSelect(option) } },
                label = { Text(option) },
                modifier = Modifier.testTag("patient-source-picker-$option"),
            )
        }
    }
}
