/*
 * Serializable payload for writing an oral assessment, with a required customer name and optional
 * contact, site, photo, annotation, status and capture data; snake_case keys are written,
 * camelCase keys also decode.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only customerName lacks a default, so decoding fails without it; photos falls back to an empty
 * list, manualAnnotations to null.
 */
@Serializable
data class HopuOralAssessmentWriteDTO(
    @SerialName("customer_name") @JsonNames("customerName") val customerName: String,
    val phone: String? = null,
    val gender: String? = null,
    val age: String? = null,
    @SerialName("site_id") @JsonNames("siteId") val siteId: String? = null,
    val photos: List<HopuOralAssessmentPhotoDTO> = emptyList(),
    @SerialName("manual_annotations") @JsonNames("manualAnnotations") val manualAnnotations: List<HopuOralAssessmentManualAnnotationDTO>? = null,
    /** 可选 */
    val status: String? = null,
    val capture: HopuAssessmentCaptureDTO? = null,
)
