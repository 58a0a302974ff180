/*
 * Holds one site's metrics from a site assessment JSON payload, decoded with
 * kotlinx.serialization; every field is nullable with a null default, so missing keys decode to
 * null instead of failing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The three site fields decode from either the snake_case key or the camelCase alias, but they
 * always encode as snake_case.
 */
@Serializable
data class HopuSiteAssessmentSiteMetricDTO(
    val id: String? = null,
    @SerialName("site_id")
    @JsonNames("siteId")
    val siteId: String? = null,
    @SerialName("site_name")
    @JsonNames("siteName")
    val siteName: String? = null,
    @SerialName("site_type")
    @JsonNames("siteType")
    val siteType: String? = null,
    val total: Int? = null,
    val authorized: Int? = null,
    val wechat: Int? = null,
    val patients: Int? = null,
    val name: String? = null,
    val count: Int? = null
)
