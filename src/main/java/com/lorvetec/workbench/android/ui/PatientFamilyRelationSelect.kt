/*
 * A no-argument callback that writes one fixed relation item into the shared relation state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientFamilyRelationSelect(
    private val item: String,
    private val relation: MutableState<String>
) : () -> Unit {
    override fun invoke() = patientFamilySheetSetRelation(relation, item)
}
