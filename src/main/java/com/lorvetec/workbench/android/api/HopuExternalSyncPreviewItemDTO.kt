/*
 * Describes one serializable preview row, with its selection flags, status and reason codes,
 * patient-info conflict details, appointment and patient display fields, and an optional nested
 * import row.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Only rowKey has no default, so decoding input without it fails; every other property takes its
 * default (0, false, empty string, empty list or null) when the input omits it.
 */
@Serializable
data class HopuExternalSyncPreviewItemDTO(
    val rowKey: String,
    val index: Int = 0,
    val selected: Boolean = false,
    val selectable: Boolean = false,
    val status: String = "",
    val reason: String? = null,
    val reasonCode: String? = null,
    val changeFields: List<String> = emptyList(),
    val patientInfoGroupKey: String? = null,
    val patientInfoConflict: Boolean = false,
    val patientInfoConflictFields: List<String> = emptyList(),
    val patientInfoSourceSelectable: Boolean = false,
    val assessmentLinkReminder: String? = null,
    val appointmentDate: String? = null,
    val medicalRecordNo: String? = null,
    val patientName: String? = null,
    val patientPhone: String? = null,
    val doctorName: String? = null,
    val appointmentProject: String? = null,
    val remark: String? = null,
    val row: HopuExternalSyncImportRowDTO? = null,
)
