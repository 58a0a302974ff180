/*
 * Shows the site picker by setting its flag to true; nothing here resets it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class OpenSitePicker(private val showSitePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSitePicker.value = true
    }
}
