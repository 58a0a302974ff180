/*
 * Callable that prepares a consultation for one visit flow: it resets the consultant id and error,
 * then stores the flow in the consultation state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO

internal class VisitFlowConsultationOpener(
    private val flow: HopuVisitFlowDTO,
    private val consultantId: MutableState<String>,
    private val consultationError: MutableState<String?>,
    private val consultationFlow: MutableState<HopuVisitFlowDTO?>,
) : () -> Unit {
    override fun invoke() {
        // Resets to an empty id so no earlier entry carries over.
        writeConsultationConsultantId(consultantId, "")
        writeConsultationError(consultationError, null)
        writeConsultationFlow(consultationFlow, flow)
    }
}
