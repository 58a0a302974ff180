/*
 * Shows the list item for an empty temporary substitution list. Its wording depends on the current
 * substitution filter state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PairingEmptySubstitutionItem(
    private val substitutionFilters: MutableState<SubstitutionFilters>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When substitution filters are active, the card says that no entry matches them.
        // Otherwise it says that no substitutions exist.
        PairingEmptyCard(
            (if (substitutionFilters.value.isActive) "没有符合筛选条件的临时替班" else "暂无临时替班"),
        )
    }
}
