/*
 * Shows the list item for an empty fixed pairing list. The message it shows depends on whether the
 * fixed filters are active.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PairingEmptyFixedItem(
    private val fixedFilters: MutableState<FixedPairingFilters>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When filters are active, the text says nothing matches them. Otherwise it says there are
        // no fixed pairings at all.
        PairingEmptyCard(if (fixedFilters.value.isActive) "没有符合筛选条件的固定搭配" else "暂无固定搭配")
    }
}
