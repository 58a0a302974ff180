/*
 * Binds the field-history request to the shared selection, loading and message states. Callers
 * then only supply a field key, a display label and the field's current value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class PatientHistoryLoader12(
    private val onLoadFieldHistory: (String, (String?) -> Unit) -> Unit,
    private val selectedFieldHistoryRequestState: MutableState<PatientFieldHistoryRequest?>,
    private val isLoadingHistoryState: MutableState<Boolean>,
    private val detailActionMessageState: MutableState<String?>,
) : (String, String, String) -> Unit {
    override fun invoke(fieldKey: String, label: String, value: String) {
        // The three arguments are forwarded one to one, with value renamed to content; this class
        // adds no validation of its own.
        requestPatientHistory(
            onLoadFieldHistory = onLoadFieldHistory,
            selectedFieldHistoryRequestState = selectedFieldHistoryRequestState,
            isLoadingHistoryState = isLoadingHistoryState,
            detailActionMessageState = detailActionMessageState,
            fieldKey = fieldKey,
            label = label,
            content = value,
        )
    }
}
