/*
 * Serializable label-and-count pair; fields absent from the input decode to an empty label and
 * zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMonthlyFeedbackCountDTO(
    val label: String = "",
    val count: Int = 0,
)
