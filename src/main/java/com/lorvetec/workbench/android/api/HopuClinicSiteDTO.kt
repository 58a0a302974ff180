/*
 * Holds one clinic site record decoded from or encoded to JSON with kotlinx.serialization.
 * Multiword properties are written under snake_case keys, while JsonNames lets decoding also
 * accept camelCase spellings, and "type" for siteType, as long as the Json instance keeps
 * useAlternativeNames enabled. Only id, name and siteType are required.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Absent optional keys fall back to their defaults, null or active = true. An explicit JSON null
 * for active fails decoding unless coerceInputValues is set, which turns it into true.
 */
@Serializable
data class HopuClinicSiteDTO(
    val id: String,
    val name: String,
    @SerialName("site_type") @JsonNames("siteType", "type") val siteType: String,
    @SerialName("status") val status: String? = null,
    @SerialName("owner_id") @JsonNames("ownerId") val ownerId: String? = null,
    @SerialName("owner_name") @JsonNames("ownerName") val ownerName: String? = null,
    @SerialName("address") val address: String? = null,
    @SerialName("contact_name") @JsonNames("contactName") val contactName: String? = null,
    @SerialName("contact_phone") @JsonNames("contactPhone") val contactPhone: String? = null,
    @SerialName("start_date") @JsonNames("startDate") val startDate: String? = null,
    @SerialName("end_date") @JsonNames("endDate") val endDate: String? = null,
    @SerialName("notes") val notes: String? = null,
    @SerialName("report_count") @JsonNames("reportCount") val reportCount: Int? = null,
    @SerialName("authorized_phone_count") @JsonNames("authorizedPhoneCount") val authorizedPhoneCount: Int? = null,
    @SerialName("wechat_added_count") @JsonNames("wechatAddedCount") val wechatAddedCount: Int? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    @SerialName("updated_at") @JsonNames("updatedAt") val updatedAt: String? = null,
    @SerialName("contact") val contact: String? = null,
    @SerialName("active") val active: Boolean = true,
)
