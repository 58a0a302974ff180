/*
 * Shows the status choices for the fixed-pairing filter. The draft's current status is marked as
 * selected, and each pick is written back into the same draft.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FixedPairingFilterSectionContent(
    private val draft: MutableState<FixedPairingFilters>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        PairingStatusChoices(
            statuses = fixedPairingStatuses,
            selected = draft.value.status,
            onSelect = remember(draft) { FixedPairingFilterDraftUpdater(draft) },
        )
    }
}
