package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** One "ask the doctor" question of a report: a short label (issue · tooth) and the question. */
@Serializable
data class HopuChairsideAskDoctorItemDTO(
    val label: String = "",
    val text: String = "",
)
