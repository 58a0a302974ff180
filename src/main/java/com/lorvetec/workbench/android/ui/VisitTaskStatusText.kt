/*
 * Shows a task's status as bold labelSmall text in a colour chosen by the caller, with the wording
 * taken from statusText.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuTaskDTO

@Composable
internal fun VisitTaskStatusText(
    task: HopuTaskDTO,
    tint: Color,
) {
    // The padding is inside the Text, and the tint colours only the glyphs, so any background
    // comes from the caller's layout.
    Text(
        statusText(task),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = tint,
        fontWeight = FontWeight.Bold,
    )
}
