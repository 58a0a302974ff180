/*
 * Holds one patient quick note as JSON data; it reads keys in snake_case or camelCase and always
 * writes them in snake_case.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id and patientId are required when decoding. Any other missing key becomes null, so callers
 * must handle null for each of them, including deletable.
 */
@Serializable
data class HopuQuickNoteDTO(
    val id: String,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String,
    @SerialName("operator_name") @JsonNames("operatorName") val operatorName: String? = null,
    @SerialName("input_type") @JsonNames("inputType") val inputType: String? = null,
    val content: String? = null,
    @SerialName("transcript_text") @JsonNames("transcriptText") val transcriptText: String? = null,
    val summary: String? = null,
    @SerialName("audio_url") @JsonNames("audioUrl") val audioUrl: String? = null,
    val status: String? = null,
    @SerialName("error_message") @JsonNames("errorMessage") val errorMessage: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    val deletable: Boolean? = null,
)
