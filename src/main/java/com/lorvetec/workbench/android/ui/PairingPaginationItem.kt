package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Page callbacks are created once and kept across recompositions.
        val onPrevious = remember { PairingPrevAction(selectedTab, pairingPage, substitutionPage) }
        // A separate remember gives onNext its own slot, apart from onPrevious.
        val onNext = remember { PairingNextAction(selectedTab, pairingPage, substitutionPage) }
        // Both callbacks are remembered without keys, so the state objects from the first
        // composition stay captured even if later compositions pass different ones.
        PairingPagination(page, pageCount, onPrevious, onNext)
    }
}
