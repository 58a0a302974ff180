/*
 * Holds site assessment metrics decoded from JSON with kotlinx.serialization, together with nested
 * lists of per-site-type and per-site metrics. Every field is either nullable or has a default, so
 * the DTO decodes even when the payload leaves out any of its keys. It can take both the
 * snake_case counters and rates and the plainer total, generated, pending, type_metrics and
 * site_metrics keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts either the snake_case key or its camelCase alternative, as long as the Json
 * instance keeps alternative names enabled, which is its default. Encoding writes only the
 * snake_case key. Missing counters and rates decode to null, missing totals to 0, and missing
 * lists to empty.
 */
@Serializable
data class HopuSiteAssessmentMetricsDTO(
    @SerialName("total_reports") @JsonNames("totalReports") val totalReports: Int? = null,
    @SerialName("generated_reports") @JsonNames("generatedReports") val generatedReports: Int? = null,
    @SerialName("monthly_reports") @JsonNames("monthlyReports") val monthlyReports: Int? = null,
    @SerialName("authorized_phones") @JsonNames("authorizedPhones") val authorizedPhones: Int? = null,
    @SerialName("wechat_added") @JsonNames("wechatAdded") val wechatAdded: Int? = null,
    @SerialName("created_patients") @JsonNames("createdPatients") val createdPatients: Int? = null,
    @SerialName("authorization_rate") @JsonNames("authorizationRate") val authorizationRate: Int? = null,
    @SerialName("wechat_rate") @JsonNames("wechatRate") val wechatRate: Int? = null,
    @SerialName("patient_create_rate") @JsonNames("patientCreateRate") val patientCreateRate: Int? = null,
    @SerialName("by_site_type") @JsonNames("bySiteType") val bySiteType: List<HopuSiteAssessmentTypeMetricDTO> = emptyList(),
    @SerialName("by_site") @JsonNames("bySite") val bySite: List<HopuSiteAssessmentSiteMetricDTO> = emptyList(),
    val total: Int = 0,
    val generated: Int = 0,
    val pending: Int = 0,
    @SerialName("type_metrics") @JsonNames("typeMetrics") val typeMetrics: List<HopuSiteAssessmentTypeMetricDTO> = emptyList(),
    @SerialName("site_metrics") @JsonNames("siteMetrics") val siteMetrics: List<HopuSiteAssessmentSiteMetricDTO> = emptyList()
)
