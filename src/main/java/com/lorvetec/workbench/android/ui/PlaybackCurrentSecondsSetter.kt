/*
 * Writes a given second count into shared playback position state as a one-argument function.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class PlaybackCurrentSecondsSetter(
    private val playbackCurrentSeconds: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        playbackCurrentSeconds.intValue = seconds
    }
}
