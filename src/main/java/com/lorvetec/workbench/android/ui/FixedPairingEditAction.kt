/*
 * A click callback for one fixed pairing row. It opens that row for editing by putting
 * PairingEditorTarget.Edit into the shared editor state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal class FixedPairingEditAction(
    private val row: HopuDoctorNursePairingDTO,
    private val pairingEditor: MutableState<PairingEditorTarget?>
) : Function0<Unit> {
    /**
     * Any editor target stored earlier is overwritten with this row.
     */
    override fun invoke() { pairingEditor.value = PairingEditorTarget.Edit(row) }
}
