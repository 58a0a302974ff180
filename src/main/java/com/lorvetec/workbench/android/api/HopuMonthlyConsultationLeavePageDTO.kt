/*
 * Holds one page of per-person monthly consultation leave, with total/limit/offset paging, month
 * details and an edit flag.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a field is absent, such as daysInMonth
 * becoming 31.
 */
@Serializable
data class HopuMonthlyConsultationLeavePageDTO(
    val month: String = "",
    val monthLabel: String = "",
    val daysInMonth: Int = 31,
    val items: List<HopuMonthlyConsultationLeavePersonDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
    val canEdit: Boolean = false,
    val recognizedThrough: String? = null
)
