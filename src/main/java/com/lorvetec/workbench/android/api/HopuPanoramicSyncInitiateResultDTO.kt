/*
 * Decoded result where every property is required and keyed by its own name, so a payload lacking
 * any key fails to decode.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuPanoramicSyncInitiateResultDTO(
    val advanced: Boolean,
    val currentNode: String,
    val candidatesJob: HopuPanoramicCandidateTaskDTO,
    val panoramicTrack: HopuPanoramicTrackDTO
)
