/*
 * Tap handler that makes End the active bound, so the next picked date sets the range end.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientRangeBoundEndTap(
    private val activeBound: MutableState<PatientTimeRangeBound>,
) : () -> Unit {
    override fun invoke(): Unit { activeBound.value = PatientTimeRangeBound.End }
}
