/*
 * Writes a message, or null, into the shared detail action message state when invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SetDetailActionMessage(
    private val detailActionMessage: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        detailActionMessage.value = message
    }
}
