/*
 * No-argument callback that always passes false to setIsDrawerOpen with the drawer state it holds.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DrawerOpenReset(
    private val isDrawerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setIsDrawerOpen(isDrawerOpen, false)
    }
}
