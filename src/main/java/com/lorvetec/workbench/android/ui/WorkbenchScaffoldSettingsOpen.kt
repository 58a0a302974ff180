/*
 * Opens the settings dialog by setting showSettingsDialog to true whenever it is called as a
 * no-argument callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class WorkbenchScaffoldSettingsOpen(
    private val showSettingsDialog: MutableState<Boolean>,
) : Function0<Unit> {
        override fun invoke() {
            showSettingsDialog.value = true
        }
}
