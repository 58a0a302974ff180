/*
 * Models one role permission record for JSON exchange.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Key fields decode from snake_case or camelCase but encode as snake_case; enabled has no default,
 * so input lacking it fails to decode.
 */
@Serializable
data class HopuRolePermissionDTO(
    val role: String? = null,
    @SerialName("perm_key")
    @JsonNames("permKey")
    val permKey: String? = null,
    @SerialName("role_key")
    @JsonNames("roleKey")
    val roleKey: String? = null,
    @SerialName("menu_key")
    @JsonNames("menuKey")
    val menuKey: String? = null,
    val enabled: Boolean,
)
