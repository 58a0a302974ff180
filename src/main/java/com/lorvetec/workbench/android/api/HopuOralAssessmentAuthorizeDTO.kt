/*
 * Serializable body holding a phone number and its relation, which defaults to "self" when the key
 * is missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The relation is written under phone_relation, and decoding also accepts the camelCase
 * phoneRelation key.
 */
@Serializable
data class HopuOralAssessmentAuthorizeDTO(
    val phone: String,
    @SerialName("phone_relation")
    @JsonNames("phoneRelation")
    val phoneRelation: String = "self",
)
