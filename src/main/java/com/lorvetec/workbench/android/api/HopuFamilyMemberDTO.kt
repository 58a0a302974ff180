/*
 * Holds one family member's record for reading and writing JSON with kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Three keys are written in snake_case but also read from camelCase via JsonNames; only patientId
 * and name are required, and other missing keys become null.
 */
@Serializable
data class HopuFamilyMemberDTO(
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String,
    val name: String,
    val phone: String? = null,
    val gender: String? = null,
    val age: String? = null,
    val relation: String? = null,
    @SerialName("is_center") @JsonNames("isCenter") val isCenter: Boolean? = null,
    @SerialName("wecom_bound") @JsonNames("wecomBound") val wecomBound: Boolean? = null,
)
