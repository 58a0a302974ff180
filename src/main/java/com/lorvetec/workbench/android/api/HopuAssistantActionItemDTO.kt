/*
 * Serializable item describing an assistant action, where only title is required and every other
 * field defaults to null when its key is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The patient and confirmation keys encode as snake_case and also decode from camelCase.
 */
@Serializable
data class HopuAssistantActionItemDTO(
    val id: String? = null,
    val title: String,
    val detail: String? = null,
    @JsonNames("patientId") @SerialName("patient_id") val patientID: String? = null,
    val status: String? = null,
    @JsonNames("requiresConfirmation") @SerialName("requires_confirmation") val requiresConfirmation: Boolean? = null,
)
