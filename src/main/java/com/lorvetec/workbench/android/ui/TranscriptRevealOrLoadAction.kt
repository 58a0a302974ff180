/*
 * Either reveals up to twenty more held transcript segments or, when that is not allowed, asks for
 * another page.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

import kotlin.math.min

private class TranscriptRevealOrLoadAction(
    private val canRevealLocalTranscript: Boolean,
    private val transcriptSegments: List<HopuTranscriptSegmentDTO>,
    private val onLoadMoreTranscript: (onComplete: () -> Unit) -> Unit,
    private val visibleTranscriptCount: MutableIntState,
    private val isLoadingTranscriptPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canRevealLocalTranscript) {
            // The min keeps the count within the list; for example, 10 visible of 25 becomes 25.
            visibleTranscriptCount.intValue = min(visibleTranscriptCount.intValue + 20, transcriptSegments.size)
        } else if (!isLoadingTranscriptPage.value) {
            // Set before the request and reset in the completion callback, so a second request
            // cannot start during a load.
            isLoadingTranscriptPage.value = true
            onLoadMoreTranscript { isLoadingTranscriptPage.value = false }
        }
    }
}
