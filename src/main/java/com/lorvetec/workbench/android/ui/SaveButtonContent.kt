/*
 * Draws the label of the quick-note save button. Because it reads isSavingQuickNote, the content
 * recomposes whenever saving starts or ends. While saving, it shows a small white spinner and a
 * saving label; otherwise it shows the save-and-update label.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class SaveButtonContent(
    private val isSavingQuickNote: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        // The spinner is 18dp with an 8dp gap before the text, so the extra width appears only
        // while saving.
        if (isSavingQuickNote.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.size(8.dp))
        }
        Text(
            text = if (isSavingQuickNote.value) "保存中..." else "保存并更新画像",
            fontWeight = FontWeight.Bold,
        )
    }
}
