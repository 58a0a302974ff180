/*
 * Carries an id and a masked name as a serializable JSON record.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * masked_name also decodes from maskedName, and both fields are required because neither has a
 * default.
 */
@Serializable
data class HopuCheckoutWecomPatientDTO(
    val id: String,
    @SerialName("masked_name") @JsonNames("maskedName") val maskedName: String,
)
