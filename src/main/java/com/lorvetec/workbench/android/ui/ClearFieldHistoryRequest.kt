/*
 * Zero-argument callback that clears the selected field-history request by writing null into the
 * Compose state it wraps.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClearFieldHistoryRequest(
    private val selectedFieldHistoryRequestState: MutableState<PatientFieldHistoryRequest?>
) : () -> Unit {
    override fun invoke() {
        setSelectedFieldHistoryRequest(selectedFieldHistoryRequestState, null)
    }
}
