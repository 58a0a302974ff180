/*
 * Dismisses the management notice by setting it to null, as a no-argument handler.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClearManagementNotice(
    private val managementNotice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        managementNotice.value = null
    }
}
