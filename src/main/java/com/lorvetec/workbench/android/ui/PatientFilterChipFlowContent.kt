/*
 * Renders one filter chip per option and highlights the chip whose text equals the current
 * selection; a null selection highlights none. PatientFilterChips adapts a callback that takes
 * non-null strings by dropping nulls, then runs Content inside the caller's flow row scope.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class PatientFilterChipFlowContent(
    private val options: List<String>,
    private val selected: String?,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
            // Duplicate options render as separate chips, and all of them show as selected
            // together.
            options.forEach { option ->
                HopuChoiceChip(
                    text = option,
                    selected = selected == option,
                    textStyle = PatientFilterTextStyle,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    onClick = { onSelect(option) },
                )
            }
        }
}

/** One chip per option; a tap reports the option. */
@Composable
internal fun FlowRowScope.PatientFilterChips(options: List<String>, selected: String?, onSelect: (String) -> Unit) =
    with(PatientFilterChipFlowContent(options, selected) { option -> option?.let(onSelect) }) { Content() }
