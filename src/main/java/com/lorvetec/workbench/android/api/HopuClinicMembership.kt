/*
 * Holds one staff member's clinic membership as decoded from JSON, with the tenant's ID, code and
 * name, the member's name and role, and optional owner and avatar details.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts snake_case or camelCase keys, but encoding writes snake_case; a missing key
 * among the first six fields fails decoding, while the last three become null.
 */
@Serializable
data class HopuClinicMembership(
    @SerialName("staff_id") @JsonNames("staffId") val staffId: String,
    @SerialName("tenant_id") @JsonNames("tenantId") val tenantId: String,
    @SerialName("tenant_code") @JsonNames("tenantCode") val tenantCode: String,
    @SerialName("tenant_name") @JsonNames("tenantName") val tenantName: String,
    val name: String,
    val role: String,
    @SerialName("owner_key") @JsonNames("ownerKey") val ownerKey: String? = null,
    @SerialName("avatar_key") @JsonNames("avatarKey") val avatarKey: String? = null,
    @SerialName("avatar_url") @JsonNames("avatarUrl") val avatarUrl: String? = null,
)
