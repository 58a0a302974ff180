/*
 * Holds one site-type metric row from the API; every field is nullable and defaults to null, so
 * absent JSON keys decode without error.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the key "site_type"; decoding also accepts "siteType" through JsonNames.
 */
@Serializable
data class HopuSiteAssessmentTypeMetricDTO(
    val id: String? = null,
    @SerialName("site_type") @JsonNames("siteType") val siteType: String? = null,
    val total: Int? = null,
    val authorized: Int? = null,
    val wechat: Int? = null,
    val patients: Int? = null,
    val name: String? = null,
    val count: Int? = null,
)
