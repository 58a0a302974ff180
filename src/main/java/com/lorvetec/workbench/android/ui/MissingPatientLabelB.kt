/*
 * Builds the same name-plus-reason text as the public variant, but it is private and so can only
 * be used inside this file.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMonthlyMissingPatientDTO

private object MissingPatientLabelB :
    (HopuMonthlyMissingPatientDTO) -> CharSequence {
    override fun invoke(patient: HopuMonthlyMissingPatientDTO): CharSequence {
        return "${patient.patientName}（${patient.reasonLabel}）"
    }
}
