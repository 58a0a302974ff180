/*
 * Models the serializable request body for creating an intraoral upload session: an idempotency
 * key plus the file payloads.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the key as idempotency_key, while decoding also accepts idempotencyKey.
 */
@Serializable
data class HopuIntraoralUploadSessionCreatePayload(
    @SerialName("idempotency_key")
    @JsonNames("idempotencyKey")
    val idempotencyKey: String,
    val files: List<HopuIntraoralUploadFilePayload>,
)
