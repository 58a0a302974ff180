/*
 * Zero-argument callback that opens the phone-recording sheet by setting its visibility state to
 * true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ShowPhoneRecordingSheetAction(
    private val showPhoneRecordingSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowPhoneRecordingSheet(showPhoneRecordingSheetState, true)
    }
}
