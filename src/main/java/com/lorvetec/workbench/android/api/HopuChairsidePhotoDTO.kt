/*
 * Carries one chairside photo's id, image URL, pixel size and sort order in JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsidePhotoDTO(
    val id: String,
    @JsonNames("image_url")
    val imageUrl: String? = null
    ,
    val width: Int = 0,
    val height: Int = 0,
    val sort: Int = 0
)
