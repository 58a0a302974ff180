/*
 * Flips the show-all-teeth flag and always clears the selected tooth code, whichever way the flag
 * moves.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ResetToothSelection(
    private val showAllTeethState: MutableState<Boolean>,
    private val selectedToothCodeState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showAllTeethState.value = !showAllTeethState.value
        selectedToothCodeState.value = null
    }
}
