/*
 * Function object that, when invoked, resets the shared editing tooth code state to null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ClearEditingToothCode(
    private val editingToothCode: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        editingToothCode.value = null
    }

}
