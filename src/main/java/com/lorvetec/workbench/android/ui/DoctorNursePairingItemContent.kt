/*
 * Renders one fixed doctor-nurse pairing row in a lazy list and is invoked with the row's index.
 * Edit and delete callbacks are created only when the row's status allows them. Each callback is
 * remembered per row, so the same action object survives recomposition until the row changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal class DoctorNursePairingItemContent(
    private val items: List<HopuDoctorNursePairingDTO>,
    private val pairingEditorState: MutableState<DoctorNursePairingDraft?>,
    private val deleteTargetState: MutableState<PairingDeleteTarget?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items, so the list's item count must come from this same
        // list.
        val row = items[index]
        val editAction = if (doctorNursePairingCanEdit(row.status)) {
            remember(row) { DoctorNursePairingEditAction(row, pairingEditorState) }
        } else {
            null
        }
        val deleteAction = if (doctorNursePairingCanDelete(row.status)) {
            remember(row) { DoctorNursePairingDeleteAction(row, deleteTargetState) }
        } else {
            null
        }
        // A null action tells the card that the status forbids that operation.
        FixedPairingCard(
            row = row,
            onEdit = editAction,
            onDelete = deleteAction,
        )
    }
}
