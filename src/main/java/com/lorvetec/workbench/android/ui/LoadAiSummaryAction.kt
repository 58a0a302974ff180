/*
 * Turns a patient's AI summary into a no-argument action that asks requestPatientHistory for the
 * history of the "ai_summary" field. The selection, loading and message states are shared with the
 * other history loaders.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO

internal class LoadAiSummaryAction(
    private val patient: HopuPatientDTO,
    private val onLoadFieldHistory: (String, (String?) -> Unit) -> Unit,
    private val selectedFieldHistoryRequestState: MutableState<PatientFieldHistoryRequest?>,
    private val isLoadingHistoryState: MutableState<Boolean>,
    private val detailActionMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        requestPatientHistory(
            onLoadFieldHistory = onLoadFieldHistory,
            selectedFieldHistoryRequestState = selectedFieldHistoryRequestState,
            isLoadingHistoryState = isLoadingHistoryState,
            detailActionMessageState = detailActionMessageState,
            fieldKey = "ai_summary",
            label = "AI 患者摘要",
            content = patient.aiSummary.orEmpty(),
        )
    }
}
