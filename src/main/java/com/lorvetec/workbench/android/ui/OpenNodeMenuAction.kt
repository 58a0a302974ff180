/*
 * Callable that opens the node dropdown by setting its shared open state to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenNodeMenuAction(
    private val nodeMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        nodeMenuOpen.value = true
    }
}
