/*
 * Holds one staff member's row as a serializable value: identity, roles, status flags, an optional
 * worst gap and a list of per-dimension cells.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the input decode to empty, zero, false or null
 * values.
 */
@Serializable
data class HopuMonthlyPersonRowDTO(
    val staffId: String = "",
    val name: String = "",
    val displayName: String? = null,
    val consultationLeaveDays: Int = 0,
    /** 主岗位展示名 */
    val role: String = "",
    val roles: List<String> = emptyList(),
    val departed: Boolean = false,
    val isGroup: Boolean = false,
    val failing: Boolean = false,
    val worstGap: Double? = null,
    val dims: List<HopuMonthlyDimensionCellDTO> = emptyList(),
)
