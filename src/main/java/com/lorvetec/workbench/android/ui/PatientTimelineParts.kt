/*
 * Carries a timeline time split into optional month, day and clock.
 */
package com.lorvetec.workbench.android.ui

internal data class PatientTimelineParts(
    val month: String?,
    val day: String,
    val clock: String,
)
