/*
 * Exposes requestPatientHistory as a three-string callback that takes a field key, a label and a
 * value. The callback keeps the history selection, loading flag and detail message state, so
 * callers only name the field.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class PatientHistoryLoader11(
    private val onLoadFieldHistory: (String, (String?) -> Unit) -> Unit,
    private val selectedFieldHistoryRequestState: MutableState<PatientFieldHistoryRequest?>,
    private val isLoadingHistoryState: MutableState<Boolean>,
    private val detailActionMessageState: MutableState<String?>,
) : (String, String, String) -> Unit {
    override fun invoke(fieldKey: String, label: String, value: String) {
        // The value is passed on as content. Nothing is filtered, so empty strings reach
        // requestPatientHistory as they are.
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
