/*
 * Function object that writes each edited address string straight into the shared MutableState, so
 * whoever reads that state sees the latest typed text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class LegacySiteDialogAddressChange(private val address: MutableState<String>) : (String) -> Unit {

    public override operator fun invoke(text: String) {
        address.value = text
    }
}
