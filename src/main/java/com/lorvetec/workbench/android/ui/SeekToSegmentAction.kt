/*
 * Moves playback to a segment's start second and shows that second at once, before any position
 * report arrives.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeekToSegmentAction(
    private val seconds: Int,
    private val seekSeconds: MutableState<Int?>,
    private val seekRequestId: MutableIntState,
    private val playbackSeconds: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        seekSeconds.value = seconds
        // A new id marks a repeated seek to the same second as new.
        seekRequestId.intValue += 1
        playbackSeconds.intValue = seconds
    }
}
