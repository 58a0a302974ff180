/*
 * Data class holding a patient field key, its title and current value.
 */
package com.lorvetec.workbench.android.ui

internal data class PatientFieldHistoryRequest(
    val fieldKey: String,
    val title: String,
    val currentValue: String
)
