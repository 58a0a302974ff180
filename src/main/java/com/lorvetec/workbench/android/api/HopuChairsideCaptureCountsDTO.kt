package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** How many images a chairside report was made from (report preview's capture_counts). */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuChairsideCaptureCountsDTO(
    @JsonNames("intraoral_photos") val intraoralPhotos: Int? = null,
    val panoramic: Int? = null,
)
