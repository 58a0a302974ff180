/*
 * Zero-argument callback that passes its captured status value to onSelect.
 */
package com.lorvetec.workbench.android.ui

private class SelectVisitStatusAction(
    private val onSelect: (String) -> Unit,
    private val value: String
) : () -> Unit {
    override fun invoke() = onSelect(value)
}
