/*
 * Emits one Button per label and callback pair in a flow row, in list order. Each button shows the
 * pair's first element and runs the second on click.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
private class ActionButtonsRow(
    private val actions: List<Pair<String, () -> Unit>>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // An empty actions list emits no buttons.
        actions.forEach { action ->
            Button(onClick = action.second) {
                Text(action.first)
            }
        }
    }
}
