/*
 * Serializable result holding one staff member's leave dates and a revision; missing fields decode
 * to empty or zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
internal data class HopuMonthlyConsultationLeaveResultDTO(
    val staffId: String = "",
    val dates: List<String> = emptyList(),
    val revision: Int = 0,
)
