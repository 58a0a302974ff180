/*
 * Picks the start or end side of a patient time range.
 */
package com.lorvetec.workbench.android.ui

internal enum class PatientTimeRangeBound {
    Start,
    End,
}
