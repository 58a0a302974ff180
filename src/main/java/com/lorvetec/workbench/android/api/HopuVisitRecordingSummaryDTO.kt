/*
 * Carries a serializable recording summary: a required range, optional date bounds, a minimum
 * effective seconds threshold of 10 by default, and integer counts that default to zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails without range, the only field with no default; any other absent field takes its
 * default.
 */
@Serializable
data class HopuVisitRecordingSummaryDTO(
    val range: String,
    val startDate: String? = null,
    val endDate: String = "",
    val minimumEffectiveSeconds: Int = 10,
    val flowCount: Int = 0,
    val doctorRecordingTaskCount: Int = 0,
    val consultationRecordingTaskCount: Int = 0,
    val skippedConsultationCount: Int = 0,
    val expectedRecordingCount: Int = 0,
    val notStartedRecordingCount: Int = 0,
    val actualRecordingCount: Int = 0,
    val validRecordingCount: Int = 0,
    val invalidRecordingCount: Int = 0,
    val evaluatingRecordingCount: Int = 0,
)
