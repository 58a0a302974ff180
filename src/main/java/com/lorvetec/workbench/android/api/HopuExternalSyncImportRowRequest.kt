/*
 * Describes one appointment row in the sync import API's JSON, with every value held as a string.
 * Encoding writes the snake_case keys, while decoding also accepts the camelCase spellings through
 * JsonNames, which needs the experimental-API opt-in.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Appointment date, patient name and doctor name have no defaults, so decoding JSON that lacks any
 * of them throws. The other fields default to an empty string, except the day appointment count,
 * which defaults to "1". Under default Json settings, values equal to their defaults are omitted
 * when encoding.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuExternalSyncImportRowRequest(
    @SerialName("appointment_date") @JsonNames("appointmentDate") val appointmentDate: String,
    @SerialName("appointment_time") @JsonNames("appointmentTime") val appointmentTime: String = "",
    @SerialName("medical_record_no") @JsonNames("medicalRecordNo") val medicalRecordNo: String = "",
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String,
    @SerialName("gender") val gender: String = "",
    @SerialName("age") val age: String = "",
    @SerialName("patient_phone") @JsonNames("patientPhone") val patientPhone: String = "",
    @SerialName("appointment_project") @JsonNames("appointmentProject") val appointmentProject: String = "",
    @SerialName("doctor_name") @JsonNames("doctorName") val doctorName: String,
    @SerialName("consultant_name") @JsonNames("consultantName") val consultantName: String = "",
    @SerialName("assistant_name") @JsonNames("assistantName") val assistantName: String = "",
    @SerialName("remark") val remark: String = "",
    @SerialName("source_system") @JsonNames("sourceSystem") val sourceSystem: String = "",
    @SerialName("source_appointment_key") @JsonNames("sourceAppointmentKey") val sourceAppointmentKey: String = "",
    @SerialName("source_day_appointment_count") @JsonNames("sourceDayAppointmentCount") val sourceDayAppointmentCount: String = "1",
)
