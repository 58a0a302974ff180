/*
 * Callable that stores each chosen role string into the shared role state, overwriting it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RoleChangeHandler(
    private val role: MutableState<String>
) : (String) -> Unit {
    override fun invoke(chosenRole: String) {
        role.value = chosenRole
    }
}
