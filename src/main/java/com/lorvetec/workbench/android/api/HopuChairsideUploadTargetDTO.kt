/*
 * Holds an object key, a URL and optional string headers, decoded from and encoded to JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts snake_case or camelCase keys, encoding writes snake_case, and absent headers
 * become an empty map.
 */
@Serializable
data class HopuChairsideUploadTargetDTO(
    @SerialName("object_key") @JsonNames("objectKey") val objectKey: String,
    @SerialName("upload_url") @JsonNames("uploadUrl") val uploadUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
