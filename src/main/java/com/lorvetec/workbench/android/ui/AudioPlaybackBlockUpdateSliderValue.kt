/*
 * Handles each move of the slider. It marks a drag as in progress and stores the position, mapped
 * through audioSeekTargetMs against the duration. It then reports that position in whole seconds.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AudioPlaybackBlockUpdateSliderValue(
    private val onPositionChanged: (Int) -> Unit,
    private val isUserDragging: MutableState<Boolean>,
    private val durationMs: MutableIntState,
    private val currentMs: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        writeIsUserDragging(isUserDragging, true)
        writeCurrentMs(currentMs, audioSeekTargetMs(value.toInt(), readDurationMs(durationMs)))
        // Integer division truncates, so 2999 ms reports 2.
        onPositionChanged(readCurrentMs(currentMs) / 1000)
    }
}
