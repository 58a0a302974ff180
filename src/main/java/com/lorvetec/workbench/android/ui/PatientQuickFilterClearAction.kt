/*
 * Click handler that clears the stage filter and then marks the time filter inactive.
 */
package com.lorvetec.workbench.android.ui

private class PatientQuickFilterClearAction(
    private val onClearStage: () -> Unit,
    private val onTimeFilterActiveChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClearStage()
        onTimeFilterActiveChange(false)
    }

}
