/*
 * Callback for a meeting action that clears the distributing flag and shows the returned message,
 * or clears it on null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class MeetingDialogActionCallback(
    private val isDistributing: MutableState<Boolean>,
    private val meetingActionMessage: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        isDistributing.value = false
        meetingActionMessage.value = message
    }
}
