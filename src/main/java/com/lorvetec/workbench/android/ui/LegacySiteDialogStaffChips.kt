/*
 * Draws one selectable chip per staff row so the user can pick a site owner. Clicking a chip
 * writes that staff member's id and name into the shared owner state. On the next recomposition,
 * that state marks the chip as selected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.HopuStaffDTO

private class LegacySiteDialogStaffChips(
    private val staffRows: List<HopuStaffDTO>,
    private val ownerId: MutableState<String>,
    private val ownerName: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
) {

    @Composable
    public operator fun FlowRowScope.invoke() {
        for (dto in staffRows) {
            // Either an id match or a name match selects a chip, so staff sharing one name all
            // show as selected.
            val selected = ownerId.value == dto.id || ownerName.value == dto.name
            // Every chip is disabled while a save is in progress.
            val enabled = !isSaving.value
            // The click lambda is remembered per state pair and staff row. The test tag uses
            // ownerKey, or the name when ownerKey is null.
            FilterChip(
                selected = selected,
                onClick = remember(ownerId, dto, ownerName) {
                    {
                        ownerId.value = dto.id
                        ownerName.value = dto.name
                    }
                },
                label = { Text(text = dto.name) },
                enabled = enabled,
                modifier = Modifier.testTag("siteEdit.staffPicker.row.${dto.ownerKey ?: dto.name}"),
            )
        }
    }
}
