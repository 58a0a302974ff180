/*
 * Holds a serializable patient follow-up summary of counts, visit dates and an optional next
 * appointment, and builds a records entry line from recordsEntryText, or from plan and round
 * counts when that text is empty.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupPatientSummaryDTO(
    val totalPaidAmount: Double? = null,
    val visitedCount: Int? = null,
    val firstVisit: String = "",
    val lastVisitAt: String = "",
    val activePlans: Int = 0,
    val totalPlans: Int = 0,
    val totalRounds: Int = 0,
    val contactedCount: Int = 0,
    val waitingCount: Int = 0,
    val recordsEntryText: String = "",
    val nextAppointment: HopuFollowupNextAppointmentDTO? = null,
    val appointmentDataAsOf: String = "",
) {
    val hasRecordCounts: Boolean get() = recordsEntryText.isNotEmpty()

    val recordsEntryLine: String
        get() = "全部随访记录　" + if (hasRecordCounts) {
            recordsEntryText
        } else {
            "$activePlans 套在跟 · 共 $totalRounds 次"
        }
}
