/*
 * Callback that writes each chosen staff role string into the shared role state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class StaffRoleChanged(
    private val role: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        role.value = value
    }
}
