/*
 * Holds one media asset's JSON fields; encoding writes snake_case keys, while decoding also
 * accepts the camelCase alternatives.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every field defaults to null, so objects missing any key still decode.
 */
@Serializable
data class HopuMediaAssetDTO(
    val id: String? = null,
    @SerialName("asset_type")
    @JsonNames("assetType")
    val assetType: String? = null,
    @SerialName("object_key")
    @JsonNames("objectKey")
    val objectKey: String? = null,
    @SerialName("public_url")
    @JsonNames("publicUrl")
    val publicUrl: String? = null,
    @SerialName("content_type")
    @JsonNames("contentType")
    val contentType: String? = null,
)
