/*
 * Click callback for one type row: sets the shared open flag to false first, then hands that row's
 * key to onSelect.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuFollowupTaskTypeDTO

internal class FollowupTypePickerRowAction(
    private val onSelect: (String) -> Unit,
    private val row: HopuFollowupTaskTypeDTO,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = false
        // Passes the key, not the display name, so the selection matches the row's type.
        onSelect(row.key)
    }
}
