/*
 * Stores each name edit as typed; trimming happens only on submit.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class NameChangeHandler(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
