/*
 * Flow-row content that draws one choice chip per option, marks the chip whose label equals
 * selected, and reports taps on a chip through onSelect.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class FilterChipFlowContent(

    private val options: List<String>,

    private val selected: String?,

    private val onSelect: (String?) -> Unit

) : @Composable (FlowRowScope.() -> Unit) {

    @Composable
    override fun FlowRowScope.invoke() {
        // Chips follow list order; an empty list draws nothing, and duplicate strings would all
        // appear selected together.
        options.forEach { option ->
            HopuChoiceChip(
                label = option,
                selected = selected == option,
                contentTextStyle = PatientFilterTextStyle,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                onClick = { onSelect(option) }
            )
        }
    }
}
