/*
 * Shows the text label of the play button. Preparing is checked before playing, so it reads
 * loading during preparation, pause while playing, and play otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AudioPlaybackBlockLabel(
    private val isPreparing: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = when {
                readIsPreparing(isPreparing) -> "加载中"
                readIsPlaying(isPlaying) -> "暂停"
                else -> "播放"
            },
        )
    }
}
