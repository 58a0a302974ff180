/*
 * Click handler that reports a chosen stage to the callback by its apiValue.
 */
package com.lorvetec.workbench.android.ui

private class PatientStageChangeAction(
    private val onStageChange: (String) -> Unit,
    private val stage: PatientStageOption,
) : () -> Unit {
    override fun invoke() {
        onStageChange(stage.apiValue)
    }
}
