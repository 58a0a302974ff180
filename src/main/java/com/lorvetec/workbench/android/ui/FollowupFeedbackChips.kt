/*
 * Compose content lambda that draws one chip for each option-and-group pair through the supplied
 * chip function. It skips the work when Compose reports no change, and it brackets the drawing
 * with trace events while tracing runs.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorvetec.workbench.android.api.HopuFollowupFeedbackGroupDTO
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackOptionDTO

internal class FollowupFeedbackChips(
    private val chips: List<Pair<HopuFollowupFeedbackOptionDTO, HopuFollowupFeedbackGroupDTO>>,
    private val chip: (HopuFollowupFeedbackOptionDTO, HopuFollowupFeedbackGroupDTO, Composer, Int) -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and recomposition may be skipped
        if ((changed and 0xb) == 2 && composer.skipping) {
            // Reuses the chips emitted last time instead of calling chip again.
            composer.skipToGroupEnd()
        } else {
            // Trace events bracket the chips only while tracing is active.
            if (isTraceInProgress()) {
                traceEventStart(
                    586495668,
                    changed,
                    -1,
                    "com.lorvetec.workbench.android.ui.FollowupFeedbackSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FollowupPlanSheets.kt:238)"
                )
            }
            // Chips are drawn in list order, one per pair, and an empty list draws nothing.
            for ((option, group) in chips) {
                chip(option, group, composer, 448)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
