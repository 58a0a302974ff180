/*
 * Binds one transcript segment and its second to a click handler, giving the row a callback with
 * no arguments.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

private class SegmentClickAction(
    private val onSegmentClick: (HopuTranscriptSegmentDTO, Int) -> Unit,
    private val segment: HopuTranscriptSegmentDTO,
    private val seconds: Int,
) : () -> Unit {
    override fun invoke() {
        onSegmentClick(segment, seconds)
    }
}
