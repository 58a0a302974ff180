/*
 * A click callback for one fixed pairing row. It marks that row for deletion by putting it,
 * wrapped as PairingDeleteTarget.Fixed, into shared state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal class FixedPairingDeleteAction(
    private val row: HopuDoctorNursePairingDTO,
    private val deleteTarget: MutableState<PairingDeleteTarget?>
) : Function0<Unit> {
    /**
     * Any target stored earlier, fixed or substitution, is replaced by this row.
     */
    override fun invoke() { deleteTarget.value = PairingDeleteTarget.Fixed(row) }
}
