package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

private class LoadMoreTranscriptAction(
    private val transcriptSegments: List<HopuTranscriptSegmentDTO>,
    private val visibleTranscriptCount: MutableIntState,
    private val isLoadingTranscriptPage: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Example: 45 segments and a count of 100 give 65, a count of 5 gives 20; with no segments the
     * result is always 20.
     */
    override fun invoke() {
        // Clamp the visible count to at least one page and at most the segments plus one page.
        visibleTranscriptCount.intValue =
            maxOf(
                20,
                minOf(visibleTranscriptCount.intValue, transcriptSegments.size + 20),
            )
        // The loading flag is cleared only after the count is settled.
        isLoadingTranscriptPage.value = false
    }
}
