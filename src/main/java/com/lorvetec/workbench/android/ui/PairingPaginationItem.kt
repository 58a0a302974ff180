package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * page and pageCount are fixed when the item is built, while the callbacks read the shared tab and
 * page states when pressed.
 */
internal class PairingPaginationItem(
    private val page: Int,
    private val pageCount: Int,
    private val selectedTab: MutableState<PairingTab>,
    private val pairingPage: MutableIntState,
    private val substitutionPage: MutableIntState
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x51 != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(125035231, changed, -1, "com.lorvetec.workbench.android.ui.DoctorNursePairingScreen.<anonymous>.<anonymous>.<anonymous> (DoctorNursePairingScreen.kt:301)")
            }
            // Page callbacks are created once and kept across recompositions
            composer.startReplaceGroup(777327820)
            var onPrevious = composer.rememberedValue()
            if (onPrevious === Composer.Empty) {
                onPrevious = PairingPrevAction(selectedTab, pairingPage, substitutionPage)
                composer.updateRememberedValue(onPrevious)
            }
            composer.endReplaceGroup()
            // A separate group gives onNext its own remembered slot, apart from onPrevious.
            composer.startReplaceGroup(777332716)
            var onNext = composer.rememberedValue()
            if (onNext === Composer.Empty) {
                onNext = PairingNextAction(selectedTab, pairingPage, substitutionPage)
                composer.updateRememberedValue(onNext)
            }
            composer.endReplaceGroup()
            // Both callbacks are remembered without keys, so the state objects from the first
            // composition stay captured even if later compositions pass different ones.
            @Suppress("UNCHECKED_CAST")
            PairingPagination(
                page,
                pageCount,
                onPrevious as Function0<Unit>,
                onNext as Function0<Unit>,
                composer,
                3456
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the pagination emitted earlier stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
