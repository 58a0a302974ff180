package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

/**
 * Three owner filter rows in a fixed order, each with its own options, selection and change
 * callback. Dividers sit only between rows, never after the last.
 */
private class PatientAdvancedFilterOwnersSection(
    private val ownerOptions: List<String>,
    private val selectedOwner: String?,
    private val onOwnerChange: (String?) -> Unit,
    private val salesOwnerOptions: List<String>,
    private val selectedSalesOwner: String?,
    private val onSalesOwnerChange: (String?) -> Unit,
    private val doctorOwnerOptions: List<String>,
    private val selectedDoctorOwner: String?,
    private val onDoctorOwnerChange: (String?) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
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
}
