/*
 * Holds one visit's recording flow as serializable data: patient and appointment details, the
 * doctor's recording, an optional consultation recording, and recording counts by status.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only flowId and doctorRecording must appear in the input; every other property
 * falls back to its default, such as an empty string, zero, false or a null consultation
 * recording.
 */
@Serializable
data class HopuVisitRecordingFlowDTO(
    val flowId: String,
    val patientId: String = "",
    val patientName: String = "",
    val medicalRecordNo: String = "",
    val appointmentDate: String = "",
    val doctorName: String = "",
    val doctorRecording: HopuVisitRecordingItemDTO,
    val consultationStatus: String = "",
    val consultationStatusLabel: String = "",
    val consultationRecording: HopuVisitRecordingItemDTO? = null,
    val consultationRecordingTask: Boolean = false,
    val expectedRecordingCount: Int = 0,
    val notStartedRecordingCount: Int = 0,
    val actualRecordingCount: Int = 0,
    val validRecordingCount: Int = 0,
    val invalidRecordingCount: Int = 0,
    val evaluatingRecordingCount: Int = 0,
)
