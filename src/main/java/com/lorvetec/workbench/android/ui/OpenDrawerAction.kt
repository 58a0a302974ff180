/*
 * Click handler that only sets the drawer-open flag, which animateDrawer then reads to move the
 * drawer.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenDrawerAction(
    private val isDrawerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isDrawerOpen.value = true
    }
}
