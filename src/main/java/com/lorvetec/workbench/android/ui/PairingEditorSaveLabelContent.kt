/*
 * Row content for a save label that shows a fixed in-progress text while saving is true. Both
 * values are fixed when the object is built.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PairingEditorSaveLabelContent(
    private val saving: Boolean,
    private val saveLabel: String,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(text = if (saving) "处理中" else saveLabel)
    }
}
