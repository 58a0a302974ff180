/*
 * Handles a picked transcript segment: records its id as selected, and asks playback to seek to
 * the given second.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

internal class TranscriptSegmentSelected(
    private val selectedTranscriptSegmentId: MutableState<String>,
    private val playbackSeekSeconds: MutableState<Int>,
    private val playbackSeekRequestId: MutableIntState,
    private val playbackCurrentSeconds: MutableIntState,
) : (HopuTranscriptSegmentDTO, Int) -> Unit {
    override fun invoke(segment: HopuTranscriptSegmentDTO, seconds: Int) {
        selectedTranscriptSegmentId.value = segment.id
        playbackSeekSeconds.value = seconds
        // Changes on every call, even when the seek second repeats, so each pick is a distinct
        // request.
        playbackSeekRequestId.intValue += 1
        // Moved at once, before playback reports a new position.
        playbackCurrentSeconds.intValue = seconds
    }
}
