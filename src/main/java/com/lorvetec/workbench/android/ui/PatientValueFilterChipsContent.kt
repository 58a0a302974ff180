/*
 * Lays out one selectable chip per option inside a flow row. Each chip is labelled through
 * labelFor and highlighted when it equals the current selection. PatientValueFilterChips builds
 * the content holder and renders it in the caller's flow row scope, and each chip's tap reports
 * its own option.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class PatientValueFilterChipsContent(
    private val options: List<String>,
    private val labelFor: (String) -> String,
    private val selected: String?,
    private val onChange: (String) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // No chip is highlighted when selected is null or not among the options. Duplicate options
        // produce duplicate chips, which are highlighted together.
        options.forEach { item ->
            HopuChoiceChip(
                text = labelFor(item),
                selected = selected == item,
                textStyle = PatientFilterTextStyle,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                onClick = remember(onChange, item) {
                    // Remembered per option, so the handler is reused until the callback or the
                    // option changes.
                    PatientValueFilterChoiceAction(
                        onChange = onChange,
                        item = item,
                    )
                },
            )
        }
    }
}

/** One chip per value, labelled by [labelFor]; a tap reports the value. */
@Composable
internal fun FlowRowScope.PatientValueFilterChips(
    options: List<String>,
    labelFor: (String) -> String,
    selected: String?,
    onSelect: (String) -> Unit,
) =
    with(PatientValueFilterChipsContent(options, labelFor, selected, onSelect)) { Content() }
