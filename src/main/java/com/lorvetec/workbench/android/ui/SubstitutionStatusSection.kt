/*
 * Shows the substitution status choices for a filter draft, marks the draft's current status as
 * selected, and sends each tap through setSubstitutionLastFilter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.SubstitutionStatusSection(draft: MutableState<SubstitutionFilters>) {
    PairingStatusChoices(
        statuses = substitutionStatuses,
        selected = draft.value.status,
        onSelect = remember(draft) { { status: String -> setSubstitutionLastFilter(draft, status) } },
    )
}
