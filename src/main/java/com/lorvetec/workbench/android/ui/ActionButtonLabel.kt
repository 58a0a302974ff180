/*
 * Shows a fixed label string as a single Text in a row scope, such as a button's content slot.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ActionButtonLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(label)
    }
}
