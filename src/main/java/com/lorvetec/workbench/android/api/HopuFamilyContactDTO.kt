/*
 * Serializable contact record; patient_id and wecom_bound are written in snake_case, while
 * decoding also accepts camelCase names.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuFamilyContactDTO(
    @SerialName("patient_id")
    @JsonNames("patientId")
    val patientId: String,
    val name: String,
    val phone: String? = null,
    val relation: String? = null,
    @SerialName("wecom_bound")
    @JsonNames("wecomBound")
    val wecomBound: Boolean? = null,
)
