/*
 * Callable that closes the node dropdown by writing false into its shared open state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class CloseNodeMenuAction(
    private val nodeMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        nodeMenuOpen.value = false
    }
}
