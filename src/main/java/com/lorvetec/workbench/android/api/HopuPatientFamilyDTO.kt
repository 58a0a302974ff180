/*
 * Holds a patient's family record decoded from JSON: one center member, a list of other members,
 * and optional count and paging values.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes snake_case keys, while JsonNames lets decoding also accept camelCase keys;
 * missing members become an empty list and missing counts become null.
 */
@Serializable
data class HopuPatientFamilyDTO(
    @SerialName("center_patient_id") @JsonNames("centerPatientId") val centerPatientId: String,
    val center: HopuFamilyMemberDTO,
    val members: List<HopuFamilyMemberDTO> = emptyList(),
    @SerialName("member_total") @JsonNames("memberTotal") val memberTotal: Int? = null,
    val total: Int? = null,
    val limit: Int? = null,
    val offset: Int? = null,
)
