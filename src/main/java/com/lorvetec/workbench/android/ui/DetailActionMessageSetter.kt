/*
 * Turns the shared detail message state into a (String?) -> Unit callback; each message goes
 * straight to setDetailActionMessage.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DetailActionMessageSetter(
    private val detailActionMessageState: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        setDetailActionMessage(detailActionMessageState, message)
    }
}
