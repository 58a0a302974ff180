/*
 * Bundles a task, owner name and optional next-node decision and consultation result.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal data class PendingConsultantRecordingDecision(
    val task: HopuTaskDTO,
    val ownerName: String,
    val nextNodeDecision: String?,
    val consultationResult: String?,
)
