/*
 * Holds one intraoral photo record for kotlinx.serialization; each SerialName repeats its property
 * name, so the keys stay unchanged.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id, position and imageUrl; any other field that is missing becomes null.
 */
@Serializable
data class HopuIntraoralPhotoDTO(
    val id: String,
    val position: String,
    @SerialName("imageUrl")
    val imageUrl: String,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("takenAt")
    val takenAt: String? = null,
    @SerialName("clientQuality")
    val clientQuality: String? = null,
    @SerialName("aiQuality")
    val aiQuality: String? = null
)
