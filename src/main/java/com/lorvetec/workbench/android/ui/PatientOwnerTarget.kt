/*
 * Lists three owner roles: Consultant, Sales and Doctor.
 */
package com.lorvetec.workbench.android.ui

internal enum class PatientOwnerTarget {
    Consultant,
    Sales,
    Doctor
}
