/*
 * Click handler that reports its fixed option to the selection callback.
 */
package com.lorvetec.workbench.android.ui

private class PatientFilterChipSelect(
    private val onSelect: (String?) -> Unit,
    private val option: String,
) : () -> Unit {
    override fun invoke(): Unit { onSelect(option) }
}
