/*
 * Callback that marks the end date as the bound that the next picked date will update.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class SetEndBoundAction(

    private val activeBound: MutableState<PatientTimeRangeBound>
) : () -> Unit {
    override fun invoke() {
        writeActiveBound(activeBound, PatientTimeRangeBound.End)
    }
}
