/*
 * Callback setting the shared showCreate flag true; repeat calls leave it true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ShowCreateDialogAction(
    private val showCreate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreate.value = true
    }
}
