package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// Each field also accepts its camelCase key when decoding JSON.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuConversionDashboardDTO(
    @SerialName("total_patients")
    @JsonNames("totalPatients")
    val totalPatients: Int? = null,
    @SerialName("month_new_patients")
    @JsonNames("monthNewPatients")
    val monthNewPatients: Int? = null,
    @SerialName("converted_patients")
    @JsonNames("convertedPatients")
    val convertedPatients: Int? = null,
    @SerialName("month_label")
    @JsonNames("monthLabel")
    val monthLabel: String? = null,
    @SerialName("month_stage_counts")
    @JsonNames("monthStageCounts")
    val monthStageCounts: List<HopuDashboardStageCountDTO> = emptyList(),
    @SerialName("stage_dwell")
    @JsonNames("stageDwell")
    val stageDwell: List<HopuStageDwellDTO> = emptyList(),
    @SerialName("site_assessments")
    @JsonNames("siteAssessments")
    val siteAssessments: HopuSiteAssessmentMetricsDTO? = null,
    @SerialName("stage_counts")
    @JsonNames("stageCounts")
    val stageCounts: List<HopuDashboardStageCountDTO> = emptyList(),
    @SerialName("source_metrics")
    @JsonNames("sourceMetrics")
    val sourceMetrics: List<HopuDashboardSourceMetricDTO> = emptyList(),
    @SerialName("conversion_rate")
    @JsonNames("conversionRate")
    val conversionRate: Int? = null,
)
