/*
 * Callable that copies each edited new-password value into the shared state holder, replacing the
 * earlier text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class NewPasswordChange(
    private val newPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newPassword.value = value
    }
}
