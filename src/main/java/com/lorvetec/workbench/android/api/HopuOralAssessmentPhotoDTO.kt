/*
 * Describes one photo in an oral-assessment API payload, decoded with kotlinx.serialization; only
 * url is required, other fields default to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Key and thumbnail fields serialize as snake_case, but decoding also accepts their camelCase
 * spellings.
 */
@Serializable
data class HopuOralAssessmentPhotoDTO(
    val id: String? = null,
    val angle: String? = null,
    val url: String,
    @SerialName("object_key")
    @JsonNames("objectKey")
    val objectKey: String? = null,
    @SerialName("thumbnail_url")
    @JsonNames("thumbnailUrl")
    val thumbnailUrl: String? = null,
    @SerialName("thumbnail_object_key")
    @JsonNames("thumbnailObjectKey")
    val thumbnailObjectKey: String? = null,
    val quality: String? = null,
    val findingLabel: String? = null,
    val type: String? = null
)
