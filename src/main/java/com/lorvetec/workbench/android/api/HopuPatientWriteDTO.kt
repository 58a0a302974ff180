/*
 * Carries a patient record as JSON for the API, requiring only name and phone and giving every
 * other field a default.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Annotated fields are written under snake_case keys but read from either snake_case or camelCase
 * keys; under a default Json configuration, fields still at their default values are left out when
 * encoding.
 */
@Serializable
data class HopuPatientWriteDTO(
    val name: String,
    val phone: String,
    val gender: String = "",
    val age: String = "",
    val stage: String = "线索触达",
    val substatus: String = "待联系",
    @SerialName("project_intent") @JsonNames("projectIntent")
    val projectIntent: String = "-",
    @SerialName("customer_level") @JsonNames("customerLevel")
    val customerLevel: String = "C",
    @SerialName("customer_score") @JsonNames("customerScore")
    val customerScore: Int = 0,
    @SerialName("intent_level") @JsonNames("intentLevel")
    val intentLevel: String = "低",
    val source: String = "",
    val owner: String = "",
    @SerialName("sales_owner") @JsonNames("salesOwner")
    val salesOwner: String = "",
    @SerialName("doctor_owner") @JsonNames("doctorOwner")
    val doctorOwner: String = ""
)
