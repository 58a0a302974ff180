/*
 * A "next page" callback. It adds one to the page counter of whichever tab is selected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PairingNextAction(
    private val selectedTab: MutableState<PairingTab>,
    private val pairingPage: MutableIntState,
    private val substitutionPage: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // For example, on the Fixed tab pairingPage 2 becomes 3 and substitutionPage does not
        // change. No upper limit is checked here.
        if (selectedTab.value == PairingTab.Fixed) pairingPage.intValue = pairingPage.intValue + 1
        else substitutionPage.intValue = substitutionPage.intValue + 1
    }
}
