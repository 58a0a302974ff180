/*
 * Packages the send operation as a no-argument function object for use as a click handler, holding
 * the coroutine scope, API client, report and shared Compose states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import kotlinx.coroutines.CoroutineScope

class AssessmentArchiveFlowSendAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    private val api: HopuApiClient,
    private val report: HopuOralAssessmentDTO,
    private val deadline: LongArray,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val sendFeedback: MutableState<String?>,
    private val pollVersion: MutableIntState,
) : () -> Unit {
    /**
     * Arguments go in constructor order; several are MutableState of the same type, so swapping
     * them would still compile while wiring the wrong state.
     */
    override fun invoke() {
        send(scope, busy, delivery, api, report, deadline, sending, error, sendFeedback, pollVersion)
    }
}
