/*
 * A click callback for one substitution row. It marks that row for deletion by storing
 * PairingDeleteTarget.Substitution in the shared state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal class SubstitutionDeleteAction(
    private val row: HopuNurseTemporarySubstitutionDTO,
    private val deleteTarget: MutableState<PairingDeleteTarget?>
) : Function0<Unit> {
    /**
     * This overwrites any earlier delete target, including a fixed pairing target.
     */
    override fun invoke() { deleteTarget.value = PairingDeleteTarget.Substitution(row) }
}
