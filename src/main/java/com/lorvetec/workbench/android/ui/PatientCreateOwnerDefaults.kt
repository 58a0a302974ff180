/*
 * Immutable holder for three owner strings, each defaulting to empty.
 */
package com.lorvetec.workbench.android.ui

internal data class PatientCreateOwnerDefaults(
    val owner: String = "",
    val salesOwner: String = "",
    val doctorOwner: String = ""
)
