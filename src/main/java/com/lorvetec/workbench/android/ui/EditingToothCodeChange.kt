/*
 * Callback that stores each received tooth code in the shared MutableState, replacing any previous
 * value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class EditingToothCodeChange(
    private val editingToothCode: MutableState<String?>
) : (String) -> Unit {

    override fun invoke(toothCode: String) {
        editingToothCode.value = toothCode
    }

}
