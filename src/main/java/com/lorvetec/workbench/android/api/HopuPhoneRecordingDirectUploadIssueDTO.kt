/*
 * Holds the kotlinx.serialization model of a phone-recording direct-upload issue response, where
 * mode is required and every other field defaults to null when absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts both snake_case and camelCase keys for the two renamed fields, while encoding
 * always writes the snake_case names.
 */
@Serializable
data class HopuPhoneRecordingDirectUploadIssueDTO(
    val mode: String,
    val host: String? = null,
    @SerialName("expires_at") @JsonNames("expiresAt") val expiresAt: String? = null,
    @SerialName("required_form_fields") @JsonNames("requiredFormFields") val requiredFormFields: Map<String, String>? = null,
    val segment: HopuPhoneRecordingSegmentDTO? = null,
)
