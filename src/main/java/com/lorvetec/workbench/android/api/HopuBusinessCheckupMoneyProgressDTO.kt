package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 体检赚钱进度 */
@Serializable
data class HopuBusinessCheckupMoneyProgressDTO(
    val value: Double = 0.0,
    val target: Double = 0.0,
    val targetKey: String = "",
    val previousFullMonth: Double = 0.0,
)
