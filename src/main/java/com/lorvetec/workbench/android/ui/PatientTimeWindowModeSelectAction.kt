/*
 * Click handler that passes its fixed time window mode value to onSelect.
 */
package com.lorvetec.workbench.android.ui

private class PatientTimeWindowModeSelectAction(
    private val onSelect: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(value)
    }
}
