/*
 * Pairs a panoramic candidate operation that is already active with the flow ID and patient name
 * of a second, requested flow.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.session.HopuPanoramicCandidateOperation

internal data class VisitFlowPanoramicBusyNotice(
    val active: HopuPanoramicCandidateOperation,
    val requestedFlowId: String,
    val requestedPatientName: String,
)
