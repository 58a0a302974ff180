/*
 * Renders one temporary substitution row in a lazy list and is invoked with the row's index.
 * Status strings decide which actions the card gets: edit only for "scheduled", and delete for
 * "scheduled" or "active". Any other status gets null for both. Each action is remembered per row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal class DoctorNurseSubstitutionItemContent(
    private val items: List<HopuNurseTemporarySubstitutionDTO>,
    private val substitutionEditorState: MutableState<DoctorNurseSubstitutionDraft?>,
    private val deleteTargetState: MutableState<PairingDeleteTarget?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val editAction = if (row.status == "scheduled") {
            remember(row) { DoctorNurseSubstitutionEditAction(row, substitutionEditorState) }
        } else {
            null
        }
        // An "active" substitution therefore gets a delete action but no edit action.
        val deleteAction = if (row.status in listOf("scheduled", "active")) {
            remember(row) { DoctorNurseSubstitutionDeleteAction(row, deleteTargetState) }
        } else {
            null
        }
        TemporarySubstitutionCard(
            item = row,
            onEdit = editAction,
            onDelete = deleteAction,
        )
    }
}
