/*
 * Bundles the panoramic candidate operation already active with the flow id and patient name
 * requested, either of which may be null.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.session.HopuPanoramicCandidateOperation

internal data class PanoramicBusyNotice(
    val active: HopuPanoramicCandidateOperation,
    val requestedFlowId: String?,
    val requestedPatientName: String?
)
