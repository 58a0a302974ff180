/*
 * Holds a serializable business checkup summary whose defaults let partial or empty payloads
 * decode.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any key missing from the input takes its default here, so "{}"
 * decodes to status "empty", patientCount 0, null sections and empty maps.
 */
@Serializable
data class HopuBusinessCheckupSummaryDTO(
    val status: String = "empty",
    val asOfDate: String? = null,
    val dataThrough: String? = null,
    val generatedAt: String? = null,
    val patientCount: Int = 0,
    val durationMs: Int? = null,
    val errorMessage: String? = null,
    val metrics: HopuBusinessCheckupMetricsDTO? = null,
    val targets: Map<String, Double> = emptyMap(),
    val pending: HopuBusinessCheckupPendingDTO? = null,
    val listLabels: Map<String, String> = emptyMap(),
    val targetLabels: Map<String, String> = emptyMap(),
)
