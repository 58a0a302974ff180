/*
 * Lays out one pill-shaped chip per tag inside a FlowRow scope. Each chip's background is the tone
 * color at 0.13 alpha, and its text uses the full tone color. The instance is itself the FlowRow
 * content lambda, so it runs with FlowRowScope as receiver.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AssessmentToothTagFlow(
    private val tags: List<String>,
    private val toneColor: Color
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun FlowRowScope.invoke() {
        // An empty tag list still produces exactly one chip, carrying a fixed placeholder label,
        // so the row is never blank.
        val source = tags.ifEmpty { listOf("无问题标签") }
        source.forEach { tag ->
            Surface(
                shape = CircleShape,
                color = toneColor.copy(alpha = 0.13f)
            ) {
                Text(
                    text = tag,
                    color = toneColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
                )
            }
        }
    }
}
