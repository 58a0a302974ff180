package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RematchAction(
    private val onRematch: (String, (String) -> Unit) -> Unit,
    private val isRematching: MutableState<Boolean>,
    private val meetingActionMessage: MutableState<String?>,
    private val appointmentDate: MutableState<String>
) : () -> Unit {
    // Marks the rematch as running, clears the previous message and requests a rematch for the selected date.
    override fun invoke() {
        // Clearing the old message first keeps a stale result hidden while this request runs.
        isRematching.value = true
        meetingActionMessage.value = null
        // The date is read when clicked, so the latest selection is sent.
        onRematch(
            appointmentDate.value,
            RematchResultHandler(isRematching, meetingActionMessage)
        )
    }
}
