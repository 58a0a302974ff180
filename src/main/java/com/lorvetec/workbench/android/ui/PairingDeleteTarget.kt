/*
 * Names the row a delete acts on: either a doctor-nurse pairing row or a temporary substitution
 * row, each wrapped in its own case.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal sealed interface PairingDeleteTarget {
    data class Fixed(val row: HopuDoctorNursePairingDTO) : PairingDeleteTarget
    data class Substitution(val row: HopuNurseTemporarySubstitutionDTO) : PairingDeleteTarget
}
