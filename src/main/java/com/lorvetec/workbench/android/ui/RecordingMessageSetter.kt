/*
 * Wraps the detail message state as a (String?) -> Unit callback that hands every message to
 * setDetailActionMessage.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RecordingMessageSetter(
    private val detailActionMessageState: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        setDetailActionMessage(detailActionMessageState, message)
    }
}
