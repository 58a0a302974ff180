/*
 * Pairs a timeline time string with an optional event or recording; both default to null.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPatientTimelineDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO

internal data class PatientTimelineRow(
    val time: String,
    val event: HopuPatientTimelineDTO? = null,
    val recording: HopuRecordingDTO? = null,
)
