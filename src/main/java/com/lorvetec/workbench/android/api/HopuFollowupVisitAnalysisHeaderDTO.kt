/*
 * Holds the header fields of a follow-up visit analysis as a serializable value: eight strings and
 * one Double.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding that omits a field yields an empty string or 0.0
 * instead of failing.
 */
@Serializable
data class HopuFollowupVisitAnalysisHeaderDTO(
    val name: String = "",
    val demographics: String = "",
    val medicalRecordNo: String = "",
    val initialOrFollowup: String = "",
    val attendance: String = "",
    val project: String = "",
    val appointmentTime: String = "",
    val doctor: String = "",
    val consultant: String = "",
    val todayReceived: Double = 0.0,
)
