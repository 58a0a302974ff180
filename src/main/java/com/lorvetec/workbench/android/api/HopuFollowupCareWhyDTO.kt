/*
 * Holds a decoded follow-up care explanation, and any absent key defaults to an empty string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupCareWhyDTO(
    val did: String = "",
    val reason: String = "",
    val whyToday: String = "",
    val appointment: String = "",
    val appointmentDataAsOf: String = ""
) {
    val appointmentText: String
        get() = when {
            appointment.isEmpty() -> "没有同步到的预约"
            appointmentDataAsOf.isEmpty() -> appointment
            else -> "$appointment（预约数据截至 $appointmentDataAsOf）"
        }
}
