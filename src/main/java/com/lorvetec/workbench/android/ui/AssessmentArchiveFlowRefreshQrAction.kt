/*
 * Packages the QR-refresh operation as a no-argument function object that composables can pass as
 * a click handler, capturing the scope and shared states once.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import kotlinx.coroutines.CoroutineScope

class AssessmentArchiveFlowRefreshQrAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val api: HopuApiClient,
    private val report: HopuOralAssessmentDTO,
    private val deadline: LongArray,
    private val delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    private val error: MutableState<String?>,
    private val pollVersion: MutableIntState,
) : () -> Unit {
    /**
     * Each invocation forwards every captured value unchanged to refreshQr, so all callers share
     * the same states and the same deadline array.
     */
    override fun invoke() {
        refreshQr(scope, busy, api, report, deadline, delivery, error, pollVersion)
    }
}
