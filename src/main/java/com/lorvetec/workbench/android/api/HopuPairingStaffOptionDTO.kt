/*
 * Holds one staff option decoded from JSON through kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * ownerKey reads owner_key or ownerKey, and falls back to the decoded name when both are absent.
 */
@Serializable
data class HopuPairingStaffOptionDTO(
    val id: String,
    val name: String,
    val role: String,
    @SerialName("owner_key")
    @JsonNames("ownerKey")
    val ownerKey: String = name,
)
