/*
 * Wraps a boolean state holder as a no-argument callback that passes true to setGreenExpanded.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class SetGreenExpandedAction(
    private val greenExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setGreenExpanded(greenExpandedState, true)
    }
}
