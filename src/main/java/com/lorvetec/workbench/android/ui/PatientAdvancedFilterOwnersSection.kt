/*
 * Stacks three owner filter rows in the caller's column, separated by subtle dividers, for the
 * general, sales and doctor owner lists. Each row gets its own options, current selection and
 * change callback, so the three choices stay independent and the caller holds all their state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.PatientOwnerFilterContent(
    ownerOptions: List<String>,
    selectedOwner: String,
    onOwnerChange: (String) -> Unit,
    salesOwnerOptions: List<String>,
    selectedSalesOwner: String,
    onSalesOwnerChange: (String) -> Unit,
    doctorOwnerOptions: List<String>,
    selectedDoctorOwner: String,
    onDoctorOwnerChange: (String) -> Unit,
) {
    PatientOwnerFilterRow(
        "咨询",
        ownerOptions,
        selectedOwner,
        onOwnerChange,
    )
    Divider(color = hopuBorderSubtle)
    PatientOwnerFilterRow(
        "销售",
        salesOwnerOptions,
        selectedSalesOwner,
        onSalesOwnerChange,
    )
    Divider(color = hopuBorderSubtle)
    PatientOwnerFilterRow(
        "医生",
        doctorOwnerOptions,
        selectedDoctorOwner,
        onDoctorOwnerChange,
    )
}
