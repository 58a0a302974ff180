/*
 * Serializable response pairing a list of batch items with an integer seconds value.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuPanoramicTrackBatchResponseDTO(
    val items: List<HopuPanoramicTrackBatchItemDTO>,
    val nextRefreshAfterSeconds: Int
)
