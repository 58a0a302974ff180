/*
 * Holds optional owner, sales-owner and doctor-owner values as a serializable payload, and any
 * field left out of the input decodes to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuPatientOwnerUpdateDTO(
    val owner: String? = null,
    @SerialName("sales_owner") @JsonNames("salesOwner") val salesOwner: String? = null,
    @SerialName("doctor_owner") @JsonNames("doctorOwner") val doctorOwner: String? = null,
)
