package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

private class ShowMoreSegmentsAction(
    private val transcriptSegments: List<HopuTranscriptSegmentDTO>,
    private val visibleCount: MutableIntState,
) : () -> Unit {
    /**
     * The count never exceeds the list size: with 8 of 10 visible, the next click shows 10.
     */
    override fun invoke() {
        // Reveal up to six more segments, capped at the total count
        visibleCount.intValue = minOf(visibleCount.intValue + 6, transcriptSegments.size)
    }
}
