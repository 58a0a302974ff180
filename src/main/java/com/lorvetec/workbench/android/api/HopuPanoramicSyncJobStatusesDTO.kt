/*
 * Serializable wrapper holding a required list of job status items.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
internal data class HopuPanoramicSyncJobStatusesDTO(
    val items: List<HopuPanoramicSyncJobStatusItemDTO>,
)
