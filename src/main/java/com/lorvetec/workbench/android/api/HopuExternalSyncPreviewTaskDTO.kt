/*
 * Models a sync preview task decoded from JSON, accepting snake_case or camelCase keys for the
 * sync id and error message.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails without status; every other field falls back to null when its key is missing.
 */
@Serializable
internal data class HopuExternalSyncPreviewTaskDTO(
    @SerialName("sync_id") @JsonNames("syncId") val syncId: String? = null,
    val id: String? = null,
    val status: String,
    @SerialName("error_message") @JsonNames("errorMessage") val errorMessage: String? = null,
    val preview: HopuExternalSyncPreviewDTO? = null,
)
