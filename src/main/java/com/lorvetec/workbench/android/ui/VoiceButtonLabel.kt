/*
 * Renders the single-line, centred text of a voice button from three pieces of state held by the
 * caller. The values are read inside the composable, so Compose redraws the label whenever any of
 * them changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

internal class VoiceButtonLabel(
    private val isPressingState: MutableState<Boolean>,
    private val isCancellingState: MutableState<Boolean>,
    private val voiceStatusState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.Center) {
            // The first matching branch wins. Pressing while cancelling shows a fixed cancel
            // label, and pressing alone shows the live status text. In every other case a fixed
            // prompt is shown, including cancelling without pressing.
            val label = when {
                isPressingState.value && isCancellingState.value -> "\u677e\u5f00 \u53d6\u6d88"
                isPressingState.value -> voiceStatusState.value
                else -> "\u6309\u4f4f \u8bf4\u8bdd"
            }
            // White if either flag is set, even when not pressing; otherwise hopuInk.
            val color = if (isPressingState.value || isCancellingState.value) Color.White else hopuInk
            // A long status string is cut to one line with an ellipsis, so the button does not
            // grow in height.
            Text(
                label,
                color = color,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
