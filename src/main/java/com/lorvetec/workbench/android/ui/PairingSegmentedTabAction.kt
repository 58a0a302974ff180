/*
 * Binds one tab to the select callback, so a click reports that tab.
 */
package com.lorvetec.workbench.android.ui

internal class PairingSegmentedTabAction(
    private val onSelect: (PairingTab) -> Unit,
    private val tab: PairingTab,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(tab)
    }
}
