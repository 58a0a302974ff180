/*
 * Holds a user record read from JSON with kotlinx.serialization, where id, name and role are
 * required and every other field defaults to null when missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuAuthUser(
    val id: String,
    val name: String,
    val phone: String? = null,
    val role: String,
    @SerialName("owner_key")
    @JsonNames("ownerKey")
    val ownerKey: String? = null,
    @SerialName("tenant_id")
    @JsonNames("tenantId")
    val tenantId: String? = null,
    @SerialName("tenant_code")
    @JsonNames("tenantCode")
    val tenantCode: String? = null,
    @SerialName("tenant_name")
    @JsonNames("tenantName")
    val tenantName: String? = null,
    @SerialName("avatar_key")
    @JsonNames("avatarKey")
    val avatarKey: String? = null,
    @SerialName("avatar_url")
    @JsonNames("avatarUrl")
    val avatarUrl: String? = null,
    val memberships: List<HopuClinicMembership>? = null,
)
