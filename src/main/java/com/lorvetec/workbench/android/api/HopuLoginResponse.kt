/*
 * Holds a decoded login reply: an optional access token, its type and the user, plus fields for a
 * tenant-selection step with a selection ticket and the clinic memberships to choose from.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so any key may be missing from the JSON; tokenType then becomes
 * "bearer" and the rest become null.
 */
@Serializable
data class HopuLoginResponse(
    // auth 响应使用 snake_case 字段，同时接受 camelCase 名称。
    @SerialName("access_token")
    @JsonNames("accessToken")
    val accessToken: String? = null,
    @SerialName("token_type")
    @JsonNames("tokenType")
    val tokenType: String = "bearer",
    val user: HopuAuthUser? = null,
    @SerialName("needs_tenant_selection")
    @JsonNames("needsTenantSelection")
    val needsTenantSelection: Boolean? = null,
    @SerialName("selection_ticket")
    @JsonNames("selectionTicket")
    val selectionTicket: String? = null,
    val tenants: List<HopuClinicMembership>? = null,
)
