package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 客户留存 · 首诊月份队列：该月首诊人数与其后 90/180/365 天内回诊的比例。 */
@Serializable
data class HopuBusinessCheckupCohortDTO(
    val month: String,
    val eligible: Int = 0,
    val return90: Double? = null,
    val return180: Double? = null,
    val return365: Double? = null,
)
