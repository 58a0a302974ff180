/*
 * Holds one status snapshot of a tracked process, decoded with kotlinx.serialization; fields with
 * null defaults may be absent from the input.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required, so input missing any of them fails to decode with an
 * exception.
 */
@Serializable
data class HopuPanoramicTrackDTO(
    val stage: String,
    val stageLabel: String,
    val stageDetail: String? = null,
    val terminal: Boolean,
    val active: Boolean,
    val nextRefreshAfterSeconds: Int,
    val canOpenTaskDetail: Boolean,
    val candidatesJobId: String? = null,
    val candidateCount: Int? = null,
    val earlierExhausted: Boolean? = null,
    val syncJobId: String? = null,
    val recordId: String? = null,
    val requiresManualAction: Boolean,
    val updatedAt: String
)
