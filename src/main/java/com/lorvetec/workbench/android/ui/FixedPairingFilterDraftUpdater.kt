/*
 * Stores a picked status in the filter draft by assigning a changed copy, keeping the other filter
 * fields.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FixedPairingFilterDraftUpdater(
    private val draft: MutableState<FixedPairingFilters>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        draft.value = draft.value.copy(status = value)
    }
}
