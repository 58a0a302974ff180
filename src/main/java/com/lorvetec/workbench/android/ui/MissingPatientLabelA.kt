/*
 * Formats a missing patient for display as the patient name followed by the reason label inside
 * full-width parentheses.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMonthlyMissingPatientDTO

internal object MissingPatientLabelA :
    (HopuMonthlyMissingPatientDTO) -> CharSequence {
    override fun invoke(patient: HopuMonthlyMissingPatientDTO): CharSequence {
        return "${patient.patientName}（${patient.reasonLabel}）"
    }
}
