/*
 * Column content that stacks three owner filter rows, each with its own option list, current
 * selection and change callback, separated by subtle dividers. The rows are independent: a change
 * in one row calls only that row's callback. The class keeps no state of its own beyond the values
 * it is constructed with.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

private class OwnerFiltersContent(

    private val ownerOptions: List<String>,

    private val selectedOwner: String?,

    private val onOwnerChange: (String?) -> Unit,

    private val salesOwnerOptions: List<String>,

    private val selectedSalesOwner: String?,

    private val onSalesOwnerChange: (String?) -> Unit,

    private val doctorOwnerOptions: List<String>,

    private val selectedDoctorOwner: String?,

    private val onDoctorOwnerChange: (String?) -> Unit

) : @Composable (ColumnScope.() -> Unit) {

    @Composable
    override fun ColumnScope.invoke() {
        // A null selection is passed to each row unchanged.
        PatientOwnerFilterRow(
            label = "咨询",
            options = ownerOptions,
            selected = selectedOwner,
            onChange = onOwnerChange
        )
        // Dividers sit only between rows, not above the first or below the last.
        Divider(color = hopuBorderSubtle)
        PatientOwnerFilterRow(
            label = "销售",
            options = salesOwnerOptions,
            selected = selectedSalesOwner,
            onChange = onSalesOwnerChange
        )
        Divider(color = hopuBorderSubtle)
        PatientOwnerFilterRow(
            label = "医生",
            options = doctorOwnerOptions,
            selected = selectedDoctorOwner,
            onChange = onDoctorOwnerChange
        )
    }
}
