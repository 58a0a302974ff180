/*
 * Holds one panoramic candidate task, decoded with kotlinx.serialization, with a status plus an
 * optional error message and preview.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Only status has no default, so decoding fails without it; the other fields are null when absent.
 */
@Serializable
data class HopuPanoramicCandidateTaskDTO(
    val syncId: String? = null,
    val id: String? = null,
    val status: String,
    val errorMessage: String? = null,
    val preview: HopuPanoramicCandidatePreviewDTO? = null,
)
