/*
 * One no-argument action that moves to the chat tab and then raises the tenant-switch flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ShowTenantSwitchAction(
    private val tab: MutableState<MainTab>,
    private val showTenantSwitch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tab.value = MainTab.Chat
        showTenantSwitch.value = true
    }
}
