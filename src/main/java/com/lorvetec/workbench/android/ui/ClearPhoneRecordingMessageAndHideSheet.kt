/*
 * Callback that clears the phone-recording message and then hides the recording sheet, writing the
 * two Compose states it was given in that order.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClearPhoneRecordingMessageAndHideSheet(
    private val phoneRecordingMessageState: MutableState<String?>,
    private val showPhoneRecordingSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setPhoneRecordingMessage(phoneRecordingMessageState, null)
        setShowPhoneRecordingSheet(showPhoneRecordingSheetState, false)
    }
}
