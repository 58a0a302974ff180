/*
 * Tap handler that makes Start the active bound, so the next picked date sets the range start.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientRangeBoundStartTap(
    private val activeBound: MutableState<PatientTimeRangeBound>,
) : () -> Unit {
    override fun invoke(): Unit { activeBound.value = PatientTimeRangeBound.Start }
}
