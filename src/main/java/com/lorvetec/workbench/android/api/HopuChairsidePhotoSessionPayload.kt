/*
 * Serializes a chairside photo session's idempotency key and file extension.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsidePhotoSessionPayload(
    @SerialName("idempotency_key")
    @JsonNames("idempotencyKey")
    val idempotencyKey: String,
    @SerialName("extension")
    val fileExtension: String = "jpg"
)
