/*
 * Holds one batch entry: a flow id, its status, and a track that decodes as null when missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuPanoramicTrackBatchItemDTO(
    val flowId: String,
    val status: String,
    val track: HopuPanoramicTrackDTO? = null
)
