/*
 * Picks the editor mode: Create carries no row, while Edit carries the existing pairing row.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal sealed interface PairingEditorTarget {
    data object Create : PairingEditorTarget
    data class Edit(val row: HopuDoctorNursePairingDTO) : PairingEditorTarget
}
