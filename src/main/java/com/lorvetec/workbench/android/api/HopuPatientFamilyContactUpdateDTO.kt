/*
 * Holds the patient id and an optional relation for a family contact update, serialized under
 * these JSON keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The relation defaults to null, so input may omit it while the patient id stays required.
 */
@Serializable
data class HopuPatientFamilyContactUpdateDTO(
    @SerialName("familyContactPatientId") val familyContactPatientId: String,
    @SerialName("familyContactRelation") val familyContactRelation: String? = null
)
