/*
 * Carries one preview result: patient and date fields, counts, elapsed seconds and the candidate
 * list.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails on any missing field except imageDate, which defaults to null.
 */
@Serializable
data class HopuPanoramicCandidatePreviewDTO(
    val flowId: String,
    val patientId: String,
    val patientName: String,
    val targetDate: String,
    val imageDate: String? = null,
    val totalImages: Int,
    val candidateCount: Int,
    val elapsedSeconds: Double,
    val candidates: List<HopuPanoramicCandidateDTO>,
)
