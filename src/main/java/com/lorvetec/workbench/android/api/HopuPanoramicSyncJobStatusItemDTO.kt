/*
 * Serializable job id and status, plus an optional job that defaults to null when missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
internal data class HopuPanoramicSyncJobStatusItemDTO(
    val jobId: String,
    val status: String,
    val job: HopuPanoramicSyncJobDTO? = null,
)
