/*
 * Draws the icon slot of the play button. While the audio is preparing it shows a 28dp spinner;
 * otherwise it shows a 38dp pause or play circle, chosen from isPlaying.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AudioPlaybackBlockIndicator(
    private val cleanUrl: String,
    private val isPreparing: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (readIsPreparing(isPreparing)) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = hopuPrimary,
                strokeWidth = 3.dp,
            )
        } else {
            // The descriptions are Chinese for pause and play. A blank cleanUrl draws the icon in
            // the light warm grey instead of the primary colour.
            HopuIcon(
                if (readIsPlaying(isPlaying)) IosSymbols.PauseCircle else IosSymbols.PlayCircle,
                contentDescription = if (readIsPlaying(isPlaying)) "暂停" else "播放",
                modifier = Modifier.size(38.dp),
                tint = if (cleanUrl.isBlank()) hopuWarmGrayLight else hopuPrimary,
            )
        }
    }
}
