/*
 * Adapts requestPatientHistory to a (fieldKey, label, value) callback, so a caller can ask for any
 * field's history without holding the four shared states itself.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class PatientHistoryLoader10(
    private val onLoadFieldHistory: (String, (String?) -> Unit) -> Unit,
    private val selectedFieldHistoryRequestState: MutableState<PatientFieldHistoryRequest?>,
    private val isLoadingHistoryState: MutableState<Boolean>,
    private val detailActionMessageState: MutableState<String?>,
) : (String, String, String) -> Unit {
    override fun invoke(fieldKey: String, label: String, value: String) {
        // All three arguments go through unchanged, and the value becomes content; no defaults or
        // checks are applied here.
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
