/*
 * Describes one staff member as exchanged in JSON through kotlinx.serialization. Keys are read and
 * written in snake_case, and camelCase spellings are also accepted on input unless the Json
 * configuration turns off useAlternativeNames.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The id, name, phone, role and active fields have no default, so decoding fails when any of them
 * is missing. Every other field falls back to null or an empty string.
 */
@Serializable
data class HopuStaffDTO(
    val id: String,
    val name: String,
    val phone: String,
    val role: String,
    @SerialName("owner_key") @JsonNames("ownerKey") val ownerKey: String? = null,
    @SerialName("wecom_userid") @JsonNames("wecomUserId", "wecom_user_id") val wecomUserId: String? = null,
    val voiceprint: Boolean? = null,
    val active: Boolean,
    @SerialName("avatar_key") @JsonNames("avatarKey") val avatarKey: String? = null,
    @SerialName("avatar_url") @JsonNames("avatarUrl") val avatarUrl: String? = null,
    @SerialName("is_tenant_admin") @JsonNames("isTenantAdmin") val isTenantAdmin: Boolean? = null,
    // The consultant picker's rows (ui/VisitFlowConsultantSelectionDialogContent) also show these.
    @SerialName("display_name") @JsonNames("displayName") val displayName: String = "",
    val position: String = "",
    @SerialName("user_id") @JsonNames("userId") val userId: String? = null,
)
