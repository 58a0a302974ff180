/*
 * Callable that writes each edited confirmation value into the shared confirm state holder.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChange(
    private val confirm: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirm.value = value
    }
}
