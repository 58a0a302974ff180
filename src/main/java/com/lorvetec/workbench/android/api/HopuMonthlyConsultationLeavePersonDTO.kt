/*
 * Holds one staff member's monthly consultation leave record, with separate lists of dates, for
 * kotlinx.serialization to encode and decode.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input; manualDates defaults to null, so a
 * missing list stays distinct from an empty one.
 */
@Serializable
data class HopuMonthlyConsultationLeavePersonDTO(
    val staffId: String = "",
    val name: String = "",
    val departed: Boolean = false,
    val dates: List<String> = emptyList(),
    val revision: Int = 0,
    val automaticDates: List<String> = emptyList(),
    val manualDates: List<String>? = null,
    val workingDates: List<String> = emptyList(),
)
