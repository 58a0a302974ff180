package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** 員工寫入體（wire-DTO）。 */
@Serializable
data class HopuStaffWriteDTO(
    val name: String,
    val phone: String,
    val role: String,
    @SerialName("owner_key") @JsonNames("ownerKey") val ownerKey: String? = null,
    @SerialName("wecom_userid") @JsonNames("wecomUserId", "wecom_user_id") val wecomUserId: String? = null,
    val voiceprint: Boolean = false,
    val active: Boolean = true,
    @SerialName("avatar_key") @JsonNames("avatarKey") val avatarKey: String? = null,
)
