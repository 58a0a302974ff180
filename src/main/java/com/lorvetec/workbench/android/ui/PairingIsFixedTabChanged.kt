/*
 * Callback that copies the given flag into the shared pairing fixed-tab state, replacing the
 * previous value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PairingIsFixedTabChanged(
    private val pairingIsFixedTabDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(isFixed: Boolean) {
        pairingIsFixedTabDelegate.value = isFixed
    }

}
