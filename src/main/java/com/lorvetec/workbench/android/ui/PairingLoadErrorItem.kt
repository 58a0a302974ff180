package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List item that shows a load error with a retry action bound to refreshVersion.
 */
internal class PairingLoadErrorItem(
    private val message: String,
    private val refreshVersion: MutableIntState
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x51 != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(2098200337, changed, -1, "com.lorvetec.workbench.android.ui.DoctorNursePairingScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DoctorNursePairingScreen.kt:251)")
            }
            // Retry callback is created once and kept across recompositions
            composer.startReplaceGroup(263871301)
            var onRetry = composer.rememberedValue()
            if (onRetry === Composer.Empty) {
                onRetry = PairingErrorRetry(refreshVersion)
                composer.updateRememberedValue(onRetry)
            }
            composer.endReplaceGroup()
            // The retry callback is remembered without keys, so it keeps the refreshVersion from
            // the first composition even if a different state is passed later.
            @Suppress("UNCHECKED_CAST")
            PairingLoadErrorCard(message, onRetry as Function0<Unit>, composer, 48)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the card emitted earlier stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
