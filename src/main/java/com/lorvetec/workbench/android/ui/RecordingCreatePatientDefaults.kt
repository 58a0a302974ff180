/*
 * Groups three owner strings that are handed around together as defaults, each optional when
 * constructed.
 */
package com.lorvetec.workbench.android.ui

data class RecordingCreatePatientDefaults(
    val defaultOwner: String = "",
    val defaultSalesOwner: String = "",
    val defaultDoctorOwner: String = "",
)
