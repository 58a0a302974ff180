/*
 * Holds a site record for kotlinx.serialization, where renamed fields are written under snake_case
 * JSON keys and their camelCase spellings are also accepted when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only name and siteType must be supplied; omitted optional fields default to null and active
 * defaults to true, so JSON that leaves them out still decodes.
 */
@Serializable
data class HopuClinicSiteWriteDTO(
    val name: String,
    @JsonNames("siteType")
    @SerialName("site_type")
    val siteType: String,
    val status: String? = null,
    @JsonNames("ownerId")
    @SerialName("owner_id")
    val ownerId: String? = null,
    @JsonNames("ownerName")
    @SerialName("owner_name")
    val ownerName: String? = null,
    val address: String? = null,
    @JsonNames("contactName")
    @SerialName("contact_name")
    val contactName: String? = null,
    @JsonNames("contactPhone")
    @SerialName("contact_phone")
    val contactPhone: String? = null,
    val notes: String? = null,
    val contact: String? = null,
    val active: Boolean = true,
)
