/*
 * Adapts a size callback into a state write: each measured IntSize passes only its width to
 * PatientFullScreenDialogHelpers.setBackContainerWidth.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class BackContainerWidthSetter(
    private val backContainerWidthDelegate: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        PatientFullScreenDialogHelpers.setBackContainerWidth(backContainerWidthDelegate, size.width)
    }
}
