/*
 * Serializable precheck result pairing a mode, message and count with matched and listed
 * candidates.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Absent matchedPatient or candidates decode as null or empty.
 */
@Serializable
data class HopuAssessmentPhonePrecheckDTO(
    val mode: String,
    val message: String,
    val candidateCount: Int,
    val matchedPatient: HopuAssessmentPhoneCandidateDTO? = null,
    val candidates: List<HopuAssessmentPhoneCandidateDTO> = emptyList()
)
