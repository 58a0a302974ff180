/*
 * Gives the key for a fixed pairing row in a list. Each row is keyed by its id.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal object FixedPairingKey : Function1<HopuDoctorNursePairingDTO, Any> {
    override fun invoke(row: HopuDoctorNursePairingDTO): Any = row.id
}
