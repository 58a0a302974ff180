/*
 * Function object that writes the given tooth code into shared mutable state, so the state is no
 * longer null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class EditingToothCodeSetter(
    private val editingToothCode: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        editingToothCode.value = code
    }
}
