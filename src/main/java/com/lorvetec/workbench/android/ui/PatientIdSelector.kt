/*
 * Maps a list item to its patient id and ignores the index, for use as the item key.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPatientDTO

private object PatientIdSelector : (Int, HopuPatientDTO) -> Any {
    override fun invoke(index: Int, patient: HopuPatientDTO): Any = patient.id

}
