/*
 * Ends a rematch request by clearing the running flag and storing the returned message for
 * display.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RematchResultHandler(
    private val isRematching: MutableState<Boolean>,
    private val meetingActionMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(message: String) {
        // Clearing this flag turns the rematch button back from its busy label.
        isRematching.value = false
        meetingActionMessage.value = message
    }
}
