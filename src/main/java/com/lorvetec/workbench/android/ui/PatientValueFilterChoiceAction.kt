/*
 * Click handler that reports its fixed option string to onChange.
 */
package com.lorvetec.workbench.android.ui

internal class PatientValueFilterChoiceAction(
    private val onChange: (String) -> Unit,
    private val item: String,
) : () -> Unit {
    override fun invoke() {
        onChange(item)
    }
}
