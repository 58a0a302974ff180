/*
 * Shows more transcript: twenty more of the held segments when local reveal is allowed, otherwise
 * one more requested page.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

import kotlin.math.min

internal class TranscriptRevealAction(
    private val canRevealLocalTranscript: Boolean,
    private val transcriptSegments: List<HopuTranscriptSegmentDTO>,
    private val onLoadMoreTranscript: (onComplete: () -> Unit) -> Unit,
    private val visibleTranscriptCount: MutableIntState,
    private val isLoadingTranscriptPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canRevealLocalTranscript) {
            // Capped at the list size, so 35 visible of 50 becomes 50, not 55.
            visibleTranscriptCount.intValue = min(visibleTranscriptCount.intValue + 20, transcriptSegments.size)
        } else if (!isLoadingTranscriptPage.value) {
            // Set before the request and cleared only by the completion callback, so taps during
            // loading do nothing.
            isLoadingTranscriptPage.value = true
            onLoadMoreTranscript { isLoadingTranscriptPage.value = false }
        }
    }
}
