/*
 * Opens the recording date picker by setting the shared showDatePicker flag to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class MeetingRecordingDatePickerOpener(
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDatePicker.value = true
    }
}
