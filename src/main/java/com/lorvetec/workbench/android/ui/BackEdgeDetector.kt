/*
 * Maps each pointer Offset to a Boolean for setBackFromEdge: true when offset.x <= backEdgeZonePx,
 * so with a 24f zone, x=24f counts and 24.5f does not.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class BackEdgeDetector(
    private val backEdgeZonePx: Float,
    private val backFromEdgeDelegate: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        PatientFullScreenDialogHelpers.setBackFromEdge(
            state = backFromEdgeDelegate,
            value = offset.x <= backEdgeZonePx,
        )
    }
}
