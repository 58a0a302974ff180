/*
 * Holds one upload target read from JSON: a position, an object key, the URL to upload to and any
 * extra request headers.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes object_key and upload_url, decoding also accepts objectKey and uploadUrl, and a
 * missing headers field becomes an empty map.
 */
@Serializable
data class HopuIntraoralUploadTargetDTO @OptIn(ExperimentalSerializationApi::class) constructor(
    val position: String,
    @SerialName("object_key")
    @JsonNames("objectKey")
    val objectKey: String,
    @SerialName("upload_url")
    @JsonNames("uploadUrl")
    val uploadUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
