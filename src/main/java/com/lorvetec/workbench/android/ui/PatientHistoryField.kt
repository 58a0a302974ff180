/*
 * Data class pairing a patient field key with its title and current value.
 */
package com.lorvetec.workbench.android.ui

internal data class PatientHistoryField(
    val key: String,
    val title: String,
    val currentValue: String
)
