/*
 * Fills a dialog's column with each text line in order, then a wrapping row of buttons built from
 * label and callback pairs. The lines always come before the buttons.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
private class ActionDialogContent(
    private val lines: List<String>,
    private val actions: List<Pair<String, () -> Unit>>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        lines.forEach { line -> Text(line) }
        // FlowRow moves buttons onto a new line when they don't fit the width, with 8dp gaps
        // between neighbours on a line.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            actions.forEach { action ->
                Button(onClick = action.second) {
                    Text(action.first)
                }
            }
        }
    }
}
