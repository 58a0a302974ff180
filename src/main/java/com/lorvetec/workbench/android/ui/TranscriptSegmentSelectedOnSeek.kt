/*
 * Records a picked segment's id and issues a seek to the given second.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

private class TranscriptSegmentSelectedOnSeek(
    private val selectedTranscriptSegmentId: MutableState<String>,
    private val playbackSeekSeconds: MutableState<Int>,
    private val playbackSeekRequestId: MutableIntState,
    private val playbackCurrentSeconds: MutableIntState,
) : (HopuTranscriptSegmentDTO, Int) -> Unit {
    override fun invoke(segment: HopuTranscriptSegmentDTO, seconds: Int) {
        selectedTranscriptSegmentId.value = segment.id
        playbackSeekSeconds.value = seconds
        // Incremented on each call, so two picks with the same second still differ in this value.
        playbackSeekRequestId.intValue += 1
        // Set to the target right away, rather than waiting for playback to report it.
        playbackCurrentSeconds.intValue = seconds
    }
}
