/*
 * Draws a meeting draft's title as an undecorated text field that grows over as many lines as its
 * text needs. The field shows draft.taskName, and each edit sends a copy of the draft with the new
 * title to onChange. The field keeps no text of its own, so typing only sticks once the caller
 * passes the updated draft back in.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class EditableMeetingDraftTitleField(
    private val draft: EditableMeetingTaskDraftAndroid,
    private val onChange: (EditableMeetingTaskDraftAndroid) -> Unit
) {

    @Composable
    fun invoke() {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp).padding(horizontal = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Keyed on onChange and draft, so recompositions reuse one callback until either
            // changes and never write into a stale draft.
            val onValueChange = remember(onChange, draft) {
                EditableMeetingDraftTitleChange(onChange, draft)
            }
            BasicTextField(
                value = draft.taskName,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = hopuFontCaption.copy(color = hopuInk, fontWeight = FontWeight.SemiBold),
                maxLines = Int.MAX_VALUE,
                minLines = 1,
                cursorBrush = SolidColor(hopuPrimary)
            )
        }
    }
}
