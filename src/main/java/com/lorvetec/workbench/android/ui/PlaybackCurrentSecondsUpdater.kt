/*
 * Copies the seconds it receives into the shared current playback position state when invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class PlaybackCurrentSecondsUpdater(
    private val playbackCurrentSeconds: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        playbackCurrentSeconds.intValue = seconds
    }
}
