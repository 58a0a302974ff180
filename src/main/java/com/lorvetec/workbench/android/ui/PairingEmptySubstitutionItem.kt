package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Placeholder row shown when the substitution list is empty.
 */
internal class PairingEmptySubstitutionItem(
    private val substitutionFilters: MutableState<SubstitutionFilters>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x51 != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1137303918, changed, -1, "com.lorvetec.workbench.android.ui.DoctorNursePairingScreen.<anonymous>.<anonymous>.<anonymous> (DoctorNursePairingScreen.kt:279)")
            }
            // The text depends on whether substitution filters are active, so an empty result
            // under filters reads as no matches, not as no substitutions.
            PairingEmptyCard(
                (if (substitutionFilters.value.isActive) "没有符合筛选条件的临时替班" else "暂无临时替班"),
                composer,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
