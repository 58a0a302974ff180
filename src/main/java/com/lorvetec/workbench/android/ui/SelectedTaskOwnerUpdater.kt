/*
 * String callback that passes each owner value it receives, unchanged, to setSelectedTaskOwner
 * along with the held selection state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SelectedTaskOwnerUpdater(
    private val selectedTaskOwner: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(owner: String) {
        setSelectedTaskOwner(selectedTaskOwner, owner)
    }
}
