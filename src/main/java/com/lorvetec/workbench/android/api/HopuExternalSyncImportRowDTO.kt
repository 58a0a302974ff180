/*
 * Holds one imported appointment row as plain strings; only appointmentDate, patientName and
 * doctorName are required, while every other field defaults to an empty string, except
 * sourceDayAppointmentCount, which defaults to "1".
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, and under default Json settings they are
 * left out when encoding if they still hold their default values.
 */
@Serializable
data class HopuExternalSyncImportRowDTO(
    val appointmentDate: String,
    val appointmentTime: String = "",
    val medicalRecordNo: String = "",
    val patientName: String,
    val gender: String = "",
    val age: String = "",
    val patientPhone: String = "",
    val appointmentProject: String = "",
    val doctorName: String,
    val consultantName: String = "",
    val assistantName: String = "",
    val frontdeskName: String = "",
    val remark: String = "",
    val sourceSystem: String = "",
    val sourceAppointmentKey: String = "",
    val sourceDayAppointmentCount: String = "1",
)
