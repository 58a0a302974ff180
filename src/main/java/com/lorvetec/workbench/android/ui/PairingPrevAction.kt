/*
 * A "previous page" callback. It subtracts one from the page counter of the selected tab.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PairingPrevAction(
    private val selectedTab: MutableState<PairingTab>,
    private val pairingPage: MutableIntState,
    private val substitutionPage: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // For example, on the Fixed tab pairingPage 3 becomes 2. Any other tab changes
        // substitutionPage instead. No lower limit is checked here.
        if (selectedTab.value == PairingTab.Fixed) pairingPage.intValue = pairingPage.intValue - 1
        else substitutionPage.intValue = substitutionPage.intValue - 1
    }
}
