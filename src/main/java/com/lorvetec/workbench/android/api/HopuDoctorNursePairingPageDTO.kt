/*
 * Holds one page of doctor-nurse pairing results with its paging fields and two counts, which are
 * read from JSON under either snake_case or camelCase keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every field has a default, so a missing key decodes to an empty first page with limit 10.
 */
@Serializable
data class HopuDoctorNursePairingPageDTO(
    val items: List<HopuDoctorNursePairingDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
    @SerialName("expired_carry_count")
    @JsonNames("expiredCarryCount")
    val expiredCarryCount: Int = 0,
    @SerialName("needs_configuration_count")
    @JsonNames("needsConfigurationCount")
    val needsConfigurationCount: Int = 0,
)
