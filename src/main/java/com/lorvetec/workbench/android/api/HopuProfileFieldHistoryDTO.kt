/*
 * Holds one patient's audit items for a single profile field, mapped to and from JSON through
 * kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encodes snake_case keys, while decoding also accepts the camelCase key names.
 */
@Serializable
data class HopuProfileFieldHistoryDTO(
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String,
    @SerialName("field_key") @JsonNames("fieldKey") val fieldKey: String,
    val items: List<HopuProfileAuditItemDTO>,
)
