package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * 体检边界 · 复检间隔截面。
 */
@Serializable
data class HopuBusinessCheckupGapDTO(
    val medianDays: Double? = null,
    val avgDays: Double? = null,
    val within7Share: Double? = null,
    val over30Share: Double? = null,
    val sampleSize: Int = 0,
)
