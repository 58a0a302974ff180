package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 月度总览 */
@Serializable
data class HopuMonthlyBoardDTO(
    val month: String = "",
    val monthLabel: String = "",
    val asOf: String? = null,
    val asOfLabel: String = "",
    val daysElapsed: Int = 0,
    val daysInMonth: Int = 0,
    val finished: Boolean = false,
    /** 本月已上报天数。 */
    val reportDays: Int = 0,
    /** 缺报日期列表。 */
    val missingReportDays: List<String> = emptyList(),
    /** 未归属患者数。 */
    val unassignedPatients: Int = 0,
    val isCurrentMonth: Boolean = true,
    val dimensions: List<HopuMonthlyDimensionCellDTO> = emptyList(),
    val roleFilters: List<HopuMonthlyRoleFilterDTO> = emptyList(),
    val items: List<HopuMonthlyPersonRowDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
    val canEditThresholds: Boolean? = null
)
