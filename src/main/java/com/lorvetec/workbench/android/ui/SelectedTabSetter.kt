/*
 * Callback that writes the chosen PairingTab into the screen's selected-tab state through the
 * shared setter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SelectedTabSetter(
    private val selectedTab: MutableState<PairingTab>,
) : (PairingTab) -> Unit {
    override fun invoke(tab: PairingTab) {
        doctorNursePairingScreenSetSelectedTab(selectedTab, tab)
    }
}
