/*
 * Identity label function that shows each value exactly as given.
 */
package com.lorvetec.workbench.android.ui

internal object PatientValueFilterRowLabel : (String) -> String {
    override fun invoke(value: String): String = value
}
