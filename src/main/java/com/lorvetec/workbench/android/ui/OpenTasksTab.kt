/*
 * Callback that switches the main tab to Tasks; its String argument is ignored.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class OpenTasksTab(
    private val tabDelegate: MutableState<MainTab>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        tabDelegate.value = MainTab.Tasks
    }

}
